/*
 * Lets items whose data holds the IS_HAT key be worn as helmets in three ways: dropping them on
 * the helmet slot, shift-clicking them, or right-clicking with them in the main hand. The
 * constructor calls load at once, and each of the three subscriptions is bound to this module with
 * bindWith(this). Items without the key pass through every handler unchanged, so vanilla handling
 * applies.
 */
package io.lumine.mythiccrucible.items.hats;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorEquipEvent;
import io.lumine.mythic.bukkit.utils.events.extra.ArmorType;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HatManager extends ReloadableModule<MythicCrucible> {

	private final ItemManager itemManager;

	public HatManager(ItemManager itemManager, MythicCrucible plugin) {
		super(plugin, false);
		this.itemManager = itemManager;
		this.load(plugin);
	}

	public void unload() {
	}

	@Override
	public void load(MythicCrucible plugin) {
		// Custom drag into the helmet slot
		Events.subscribe(InventoryClickEvent.class)
				.filter((e) -> e.getSlot() == 39)
				.filter((e) -> e.getClickedInventory() != null && e.getClickedInventory() instanceof PlayerInventory)
				.filter((e) -> e.getCursor() != null)
				.filter((e) -> e.getSlotType() == InventoryType.SlotType.ARMOR)
				.handler((e) -> {
					Player player = (Player) e.getWhoClicked();
					Inventory inventory = e.getClickedInventory();
					ItemStack cursor = e.getCursor();
					ItemStack currentItem = e.getCurrentItem();

					if (cursor.hasItemMeta() && cursor.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.IS_HAT)) {

						// Fired so other listeners can veto the equip; if it is cancelled, the
						// click is left to vanilla handling.
						ArmorEquipEvent equipEvent = new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.DRAG, ArmorType.HELMET, currentItem, cursor);
						Events.call(equipEvent);
						if (equipEvent.isCancelled()) {
							return;
						}

						// Swaps the items: the cursor item becomes the helmet, the old helmet goes
						// to the cursor, and the vanilla click is cancelled.
						player.getInventory().setHelmet(cursor);
						e.setCursor(currentItem);
						e.setCancelled(true);
					}
				})
				.bindWith(this);

		// Custom shift click
		Events.subscribe(InventoryClickEvent.class)
				.filter((e) -> !e.isCancelled())
				.filter(InventoryClickEvent::isShiftClick)
				.filter((e) -> e.getWhoClicked().getInventory().getHelmet() == null)
				.filter((e) -> e.getCurrentItem() != null && e.getCurrentItem().getType() != Material.AIR)
				.filter((e) -> e.getClickedInventory() != null && e.getClickedInventory() instanceof PlayerInventory)
				.handler((e) -> {
					Player player = (Player) e.getWhoClicked();
					Inventory inventory = e.getClickedInventory();
					ItemStack currentItem = e.getCurrentItem();

					if (currentItem.hasItemMeta() && currentItem.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.IS_HAT)) {

						// Moves the whole clicked stack onto the head and empties the slot it came
						// from.
						player.getInventory().setHelmet(currentItem);
						e.setCurrentItem(new ItemStack(Material.AIR));
					}
				})
				.bindWith(this);

		// Right-click to equip a hat
		Events.subscribe(PlayerInteractEvent.class)
				.filter((e) -> !e.isCancelled())
				.filter((e) -> e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)
				.filter((e) -> e.getHand() == EquipmentSlot.HAND)
				.filter((e) -> e.getItem() != null && e.getItem().getType() != Material.AIR)
				.filter((e) -> e.getPlayer().getInventory().getHelmet() == null)
				.handler((e) -> {
					Player player = e.getPlayer();
					ItemStack currentItem = e.getItem();

					if (currentItem.hasItemMeta() && currentItem.getItemMeta().getPersistentDataContainer().has(ItemDataKeys.IS_HAT)) {
						player.getInventory().setHelmet(currentItem);
						// Clears the main hand and cancels the event, so the item's normal
						// right-click use does not also happen.
						player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
						e.setCancelled(true);
					}
				})
				.bindWith(this);
	}
}
