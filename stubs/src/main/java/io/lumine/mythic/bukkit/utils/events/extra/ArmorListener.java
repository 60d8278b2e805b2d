// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.events.extra;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Watches players change armour and fires ArmorEquipEvent: a stack put into or taken out of an
 * armour slot, a shift-click that moves armour into its empty slot, and a right click with armour
 * in hand while its slot is empty. Cancelling the ArmorEquipEvent cancels the server event.
 */
public class ArmorListener implements Listener {

    /**
     * In this stub, only inventory clicks and right clicks fire ArmorEquipEvent, so DRAG,
     * HOTBAR_SWAP, DISPENSER, BROKE and DEATH are never produced; the library's armour listener
     * also fires for drags, number-key swaps, dispensed armour, broken armour and death.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getClickedInventory() instanceof PlayerInventory inventory)) return;
        ItemStack cursor = empty(event.getCursor()) ? null : event.getCursor();
        ItemStack current = empty(event.getCurrentItem()) ? null : event.getCurrentItem();
        if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
            ArmorType slot = slotOf(event.getSlot());
            if (slot == null || (cursor == null && current == null)) return;
            if (cursor != null && ArmorType.matchType(cursor) != slot) return;
            ArmorEquipEvent.EquipMethod method = event.isShiftClick() ? ArmorEquipEvent.EquipMethod.SHIFT_CLICK
                    : ArmorEquipEvent.EquipMethod.PICK_DROP;
            fire(event, new ArmorEquipEvent(player, method, slot, current, cursor));
        } else if (event.isShiftClick() && current != null) {
            ArmorType type = ArmorType.matchType(current);
            if (type == null || !empty(inventory.getItem(type.getSlot()))) return;
            fire(event, new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.SHIFT_CLICK, type, null, current));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        ArmorType type = ArmorType.matchType(item);
        if (type == null || type == ArmorType.HELMET && !item.getType().name().endsWith("_HELMET")) return;
        Player player = event.getPlayer();
        if (!empty(player.getInventory().getItem(type.getSlot()))) return;
        ArmorEquipEvent equip = new ArmorEquipEvent(player, ArmorEquipEvent.EquipMethod.HOTBAR, type, null, item);
        Bukkit.getPluginManager().callEvent(equip);
        if (equip.isCancelled()) event.setCancelled(true);
    }

    private static void fire(InventoryClickEvent source, ArmorEquipEvent equip) {
        Bukkit.getPluginManager().callEvent(equip);
        if (equip.isCancelled()) source.setCancelled(true);
    }

    private static ArmorType slotOf(int slot) {
        for (ArmorType type : ArmorType.values()) if (type.getSlot() == slot) return type;
        return null;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
