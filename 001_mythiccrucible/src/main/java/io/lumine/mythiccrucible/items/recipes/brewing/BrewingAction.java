/*
 * Runs one timed custom brew on a brewing stand as a repeating sync task that runs once per tick.
 * For each of the three bottle slots, the constructor picks the first recipe that accepts that
 * slot's potion. It records the highest fuel cost and fuel refill among the picked recipes; if
 * none match, it deregisters itself and starts no task. Each tick counts the brew time down and
 * ends the brew if the stand's contents change. At zero it uses one ingredient, tops up the fuel,
 * swaps the bottles for the recipe outputs and ends, removing itself from the owning listener.
 */
package io.lumine.mythiccrucible.items.recipes.brewing;

import com.google.common.collect.Lists;

import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.tasks.Task;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import io.lumine.mythiccrucible.items.recipes.types.BrewingRecipe;

import java.util.Collection;
import java.util.Iterator;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.block.BrewingStand;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;

public class BrewingAction implements Runnable, Terminable {
	private final BrewingEventListeners manager;
	@Getter
	private final Task task;
	private BrewerInventory inventory;
	private Collection<BrewingRecipe> recipes = Lists.newArrayList();
	private ItemStack[] before;
	private BrewingStand stand;
	private int current;
	private ItemStack fuel = new ItemStack(Material.BLAZE_POWDER);
	/**
	 * Fuel subtracted when the brew finishes: the largest cost among the chosen recipes, or 0 if
	 * there are none.
	 */
	private int fuelCharge = 0;
	/**
	 * Fuel level added per fuel item; it starts at 100 and only rises if a recipe asks for a
	 * larger value.
	 */
	private int fuelSet = 100;

	public BrewingAction(BrewingEventListeners manager, BrewerInventory inventory, Collection<BrewingRecipe> recipes, int time) {
		this.manager = manager;
		this.inventory = inventory;
		this.stand = (BrewingStand)inventory.getHolder();
		// Snapshot that run compares against on every tick to detect changes to the stand.
		this.before = inventory.getContents();
		this.current = time;

		slotLoop:
		for(int i = 0; i < 3; ++i) {
			if (inventory.getItem(i) != null && inventory.getItem(i).getType() != Material.AIR) {
				ItemStack inItem = inventory.getItem(i);
				Iterator<BrewingRecipe> iterator = recipes.iterator();

				// take the first recipe that accepts the potion in this slot
				BrewingRecipe recipe;
				do {
					if (!iterator.hasNext()) {
						continue slotLoop;
					}

					recipe = iterator.next();
				} while(recipe.getPotionItem() == null
						|| !recipe.getPotionItem().isSimilar(inItem)
						|| recipe.getPotionType() != null
						 && !(inItem.hasItemMeta()
						 && inItem.getItemMeta() instanceof PotionMeta potionMeta
						 && potionMeta.getBasePotionType() == recipe.getPotionType()));

				this.recipes.add(recipe);
				if (recipe.getFuelCost() > this.fuelCharge) {
					this.fuelCharge = recipe.getFuelCost();
				}

				if (recipe.getFuelSet() > this.fuelSet) {
					this.fuelSet = recipe.getFuelSet();
				}
			}
		}

		// With no matching bottle the action never schedules, and startBrewing skips storing it
		// because the task is null.
		if (this.recipes.size() == 0) {
			manager.removeBrewingAction(inventory);
			this.task = null;
		} else {
			// Delay 0 and period 1 tick, so current counts ticks; the 400 passed by startBrewing
			// is about 20 seconds at the normal 20 ticks per second.
			this.task = Schedulers.sync().runRepeating(this, 0L, 1L);
		}

	}

	public void run() {
		if (this.current == 0) {
			if (this.inventory.getIngredient() == null) {
				this.inventory.setIngredient(new ItemStack(Material.AIR));
			} else if (this.inventory.getIngredient().getAmount() > 1) {
				ItemStack is = this.inventory.getIngredient();
				is.setAmount(this.inventory.getIngredient().getAmount() - 1);
				this.inventory.setIngredient(is);
			} else {
				this.inventory.setIngredient(new ItemStack(Material.AIR));
			}

			ItemStack fuel = this.inventory.getFuel();
			ItemStack newFuel = fuel;
			if (fuel != null && fuel.getType() != Material.AIR && fuel.getAmount() > 0) {
				int count = 0;

				// fuelSet is at least 100 and fuelCharge is never negative, so one pass lifts a
				// non-negative level out of range and count ends as 0 or 1. For example, with
				// level 10, cost 20 and 3 powder: 30 < 100, so the level becomes 110 and count is
				// 1.
				while(this.inventory.getFuel().getAmount() > 0 && this.stand.getFuelLevel() + this.fuelCharge < 100) {
					this.stand.setFuelLevel(this.stand.getFuelLevel() + this.fuelSet);
					++count;
				}

				if (this.inventory.getFuel().getAmount() == 0) {
					newFuel = new ItemStack(Material.AIR);
				} else {
					// Continuing that example, the level is capped at 100 and the stack drops from
					// 3 to 2; the cost is then taken off below, leaving 80.
					this.stand.setFuelLevel(100);
					newFuel.setAmount(this.inventory.getFuel().getAmount() - count);
				}
			} else {
				newFuel = new ItemStack(Material.AIR);
			}

			this.inventory.setFuel(newFuel);

			slotLoop:
			for(int i = 0; i < 3; ++i) {
				if (this.inventory.getItem(i) != null && this.inventory.getItem(i).getType() != Material.AIR) {
					ItemStack inItem = this.inventory.getItem(i);
					Iterator<BrewingRecipe> iterator = this.recipes.iterator();

					BrewingRecipe recipe;
					do {
						if (!iterator.hasNext()) {
							continue slotLoop;
						}

						recipe = iterator.next();
					} while(!recipe.getPotionItem().isSimilar(inItem));

					// Each bottle is replaced by the output of the first collected recipe whose
					// potion item is similar to it; bottles with no match are left as they are.
					this.inventory.setItem(i, recipe.getOutputItem());
				}
			}

			int fuelLevel = this.stand.getFuelLevel() - this.fuelCharge;
			// The holder is fetched again before the final fuel write and the forced update.
			this.stand = (BrewingStand)this.inventory.getHolder();
			this.stand.setFuelLevel(fuelLevel);
			this.stand.update(true);
			this.terminate();
		} else {
			// Any change to the stand's slots, judged by isSimilar, ends the brew without
			// producing output.
			if (searchChanged(before, inventory.getContents())) {
				terminate();
				return;
			}
			--this.current;
			this.stand.setBrewingTime(this.current);
			this.stand.update(true);
		}
	}

	/**
	 * Compares slot by slot: a slot that becomes empty or filled counts as a change, and so does a
	 * different item. isSimilar ignores stack size, so a change in amount alone does not count.
	 * after must be at least as long as before.
	 */
	public boolean searchChanged(ItemStack[] before, ItemStack[] after) {
		for(int i = 0; i < before.length; ++i) {
			if (before[i] != null || after[i] != null) {
				if (before[i] != null && after[i] == null || before[i] == null && after[i] != null) {
					return true;
				}

				if (before[i] != null && !before[i].isSimilar(after[i])) {
					return true;
				}
			}
		}

		return false;
	}

	public void close() throws Exception {
		this.task.terminate();
		this.manager.removeBrewingAction(this.inventory);
	}
}
