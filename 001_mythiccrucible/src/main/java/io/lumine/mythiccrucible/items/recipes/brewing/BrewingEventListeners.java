/*
 * Replaces vanilla left and right click handling in brewing stands with its own item moves, then
 * starts custom brews. Clicks reach the handler only while the recipe manager has brewing recipes.
 * The handler cancels the event and moves items between the slot and the cursor itself. If an
 * ingredient is present, it then gathers the recipes that apply and creates a BrewingAction.
 * Running actions are kept per stand block in a concurrent map, and each action clears its own
 * entry through removeBrewingAction when it closes.
 */
package io.lumine.mythiccrucible.items.recipes.brewing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.recipes.RecipeManager;
import io.lumine.mythiccrucible.items.recipes.types.BrewingRecipe;

import java.util.Collection;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;

public class BrewingEventListeners extends ReloadableModule<MythicCrucible> {
	private final Map<Block, BrewingAction> currentBrewing;
	private final RecipeManager recipeManager;

	public BrewingEventListeners(RecipeManager recipeManager, MythicCrucible plugin) {
		super(plugin, false);
		// Keyed by the stand's block, so each stand has at most one stored action, and storing a
		// new one replaces the old entry.
		this.currentBrewing = Maps.newConcurrentMap();
		this.recipeManager = recipeManager;
		this.load(plugin);

	}

	public void load(MythicCrucible plugin) {

		// The filters run before the handler, so getClickedInventory is never null inside it.
		Events.subscribe(InventoryClickEvent.class).filter((event) -> this.recipeManager.hasBrewingRecipes())
				.filter(event -> event.getClickedInventory() != null)
				.handler(this::customPotionItemStackClick).bindWith(this);

	}

	public void unload() {
	}

	public void startBrewing(BrewerInventory inventory, Collection<BrewingRecipe> recipes) {
		Block block = inventory.getHolder().getBlock();
		// The brew time is 400 ticks. The constructor already schedules the task or, if nothing
		// matches, removes the block's entry.
		BrewingAction runnable = new BrewingAction(this, inventory, recipes, 400);
		// Only actions that actually scheduled a task are tracked.
		if (runnable.getTask() != null) this.currentBrewing.put(block, runnable);
	}

	public void removeBrewingAction(BrewerInventory inventory) {
		this.currentBrewing.remove(inventory.getHolder().getBlock());
	}

	public void removeBrewingAction(Block block) {
		this.currentBrewing.remove(block);
	}

	public void cancelBrewing(BrewerInventory inventory) {
		this.cancelBrewing(inventory.getHolder().getBlock());
	}

	/**
	 * Only terminates the action; this method does not touch the map itself.
	 */
	public void cancelBrewing(Block block) {
		BrewingAction maybeAction = this.currentBrewing.get(block);
		if (maybeAction != null) {
			maybeAction.terminate();
		}

	}


	public void customPotionItemStackClick(InventoryClickEvent event) {
		if (event.getClickedInventory() instanceof BrewerInventory inv) {
			// Shift clicks, number-key clicks and all other click types keep their vanilla
			// behavior.
			if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) {
				return;
			}

			ItemStack clickedItem  = event.getCurrentItem();
			ItemStack currentCursorItem  = event.getCursor();

			// Right-clicking a stack while holding a similar item on the cursor is also left to
			// vanilla.
			if (event.getClick() == ClickType.RIGHT && clickedItem != null && clickedItem.isSimilar(currentCursorItem)) {
				return;
			}

			// From here on, every item move is done by hand on the cancelled event.
			event.setCancelled(true);
			Player p = (Player)event.getView().getPlayer();
			boolean compare = clickedItem != null && clickedItem.isSimilar(currentCursorItem);
			ClickType type = event.getClick();
			int firstAmount = clickedItem == null ? 0 : clickedItem.getAmount();
			int secondAmount = currentCursorItem.getAmount();
			int clickedMaxStackSize = clickedItem == null ? 0 : clickedItem.getMaxStackSize();
			// Half of the clicked stack, rounded down, used by the right-click split.
			int half = firstAmount / 2;
			int clickedSlot = event.getSlot();
			if (type == ClickType.LEFT) {
				if (clickedItem != null && (clickedItem == null || clickedItem.getType() != Material.AIR)) {
					if (compare) {
						ItemStack clone;
						// Slots 0 to 2 hold bottles and keep single items. Clicking one with a
						// similar cursor picks the bottle up onto the cursor, but only if the
						// combined total fits in one stack.
						if (clickedSlot < 3) {
							int totalAmount = firstAmount + secondAmount;
							if (totalAmount > clickedMaxStackSize) {
								return;
							}

							clone = currentCursorItem.clone();
							clone.setAmount(totalAmount);
							p.setItemOnCursor(clone);
							inv.setItem(clickedSlot, null);
						} else {
							// Room left in the clicked stack. For example, 60 of 64 with 10 on the
							// cursor leaves 4, so the slot fills to 64 and 6 stay on the cursor.
							int used = clickedMaxStackSize - firstAmount;
							if (secondAmount <= used) {
								clickedItem.setAmount(firstAmount + secondAmount);
								p.setItemOnCursor(null);
							} else {
								currentCursorItem.setAmount(secondAmount - used);
								clickedItem.setAmount(firstAmount + used);
								p.setItemOnCursor(currentCursorItem);
							}
						}
					} else if (!compare) {
						if (clickedSlot < 3) {
							// A swap into a bottle slot is allowed only with an empty cursor or
							// when both sides are single items.
							if (currentCursorItem != null && currentCursorItem.getType() != Material.AIR && (clickedItem.getAmount() != 1 || currentCursorItem.getAmount() != 1)) {
								return;
							}

							inv.setItem(clickedSlot, currentCursorItem);
							p.setItemOnCursor(clickedItem);
						} else {
							inv.setItem(clickedSlot, currentCursorItem);
							p.setItemOnCursor(clickedItem);
						}
					}
				} else if (clickedSlot < 3) {
					ItemStack newCursorItem;
					if (currentCursorItem.getAmount() > 1) {
						newCursorItem = currentCursorItem.clone();
						newCursorItem.setAmount(newCursorItem.getAmount() - 1);
						p.setItemOnCursor(newCursorItem);
						newCursorItem = currentCursorItem.clone();
						newCursorItem.setAmount(1);
						inv.setItem(clickedSlot, newCursorItem);
					} else {
						p.setItemOnCursor(clickedItem);
						inv.setItem(clickedSlot, currentCursorItem);
					}
				} else {
					p.setItemOnCursor(clickedItem);
					inv.setItem(clickedSlot, currentCursorItem);
				}
			} else if (type == ClickType.RIGHT) {
				if (clickedItem != null && (clickedItem == null || clickedItem.getType() != Material.AIR)) {
					// A right click with an empty cursor splits the stack, except on bottle slots,
					// which refuse it.
					if (clickedItem != null && clickedItem.getType() != Material.AIR && (currentCursorItem == null || currentCursorItem != null && currentCursorItem.getType() == Material.AIR)) {
						if (clickedSlot < 3) {
							return;
						}

						ItemStack isClone = clickedItem.clone();
						// The cursor gets the smaller half: a stack of 5 gives 2 to the cursor and
						// leaves 3, and a stack of 6 gives 3 and leaves 3.
						isClone.setAmount(clickedItem.getAmount() % 2 == 0 ? firstAmount - half : firstAmount - half - 1);
						p.setItemOnCursor(isClone);
						clickedItem.setAmount(firstAmount - half);
					} else if (compare) {
						ItemStack clone;
						if (clickedSlot < 3) {
							int totalAmount = firstAmount + secondAmount;
							if (totalAmount > clickedMaxStackSize) {
								return;
							}

							clone = currentCursorItem.clone();
							clone.setAmount(totalAmount);
							p.setItemOnCursor(clone);
							inv.setItem(clickedSlot, null);
						} else if (firstAmount + 1 <= clickedMaxStackSize) {
							currentCursorItem.setAmount(secondAmount - 1);
							clickedItem.setAmount(firstAmount + 1);
						}
					} else if (!compare) {
						if (clickedSlot < 3) {
							if (currentCursorItem != null && currentCursorItem.getType() != Material.AIR && (clickedItem.getAmount() != 1 || currentCursorItem.getAmount() != 1)) {
								return;
							}

							inv.setItem(clickedSlot, currentCursorItem);
							p.setItemOnCursor(clickedItem);
						} else {
							inv.setItem(clickedSlot, currentCursorItem);
							p.setItemOnCursor(clickedItem);
						}
					}
				} else if (clickedSlot < 3) {
					ItemStack newCursorItem;
					if (currentCursorItem.getAmount() > 1) {
						newCursorItem = currentCursorItem.clone();
						newCursorItem.setAmount(newCursorItem.getAmount() - 1);
						p.setItemOnCursor(newCursorItem);
						newCursorItem = currentCursorItem.clone();
						newCursorItem.setAmount(1);
						inv.setItem(clickedSlot, newCursorItem);
					} else {
						p.setItemOnCursor(clickedItem);
						inv.setItem(clickedSlot, currentCursorItem);
					}
				} else {
					p.setItemOnCursor(clickedItem);
					inv.setItem(clickedSlot, currentCursorItem);
				}
			}

			// With no ingredient nothing can brew, so no action starts.
			if (inv.getIngredient() == null) {
				return;
			}

			Collection<BrewingRecipe> recipes = this.getApplicableRecipes(inv);
			if (recipes == null) {
				return;
			}

			// An empty recipe list still reaches BrewingAction, which then matches no bottle and
			// schedules nothing.
			this.startBrewing(inv, recipes);
		}
	}


	/**
	 * Returns null when the ingredient slot is empty; otherwise returns the recipes whose
	 * isApplicable accepts this stand, which may be none.
	 */
	public Collection<BrewingRecipe> getApplicableRecipes(BrewerInventory inventory) {
		ItemStack ingredient = inventory.getIngredient();
		if (ingredient != null && ingredient.getType() != Material.AIR) {
			Collection<BrewingRecipe> recipes = Lists.newArrayList();
			// The lookup gets a one-item copy, so the stack size in the slot plays no part and the
			// slot's stack is left untouched.
			ItemStack ingredientSingle = ingredient.clone();
			ingredientSingle.setAmount(1);

			for (BrewingRecipe recipe : this.recipeManager.getBrewingRecipes(ingredientSingle)) {
				if (recipe.isApplicable(inventory)) {
					recipes.add(recipe);
				}
			}

			return recipes;
		} else {
			return null;
		}
	}
}
