/*
 * Ties a menu button to one of the viewer's armor or off-hand slots by the material of its icon.
 * The button draws the piece worn there in place of the icon, and a click swaps that piece with
 * the cursor. slotOf maps materials to slots, both for the configured icon and for checking what
 * the cursor may go into. slotOfDrawn recovers the slot when the drawn icon is a worn item whose
 * material maps to no slot. After each swap the player profile's armor is re-read through the
 * profile manager.
 */
package io.lumine.mythiccrucible.items.menus.functions.buttons;

import io.lumine.mythic.bukkit.utils.menu.ButtonFunction;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythiccrucible.MythicCrucible;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * A menu button standing for one of the viewer's armor slots ("armor" function). The slot is the
 * one the button's icon is worn in: a helmet icon is the head slot, a chestplate the chest, and so
 * on (a shield is the off hand). The button shows what the viewer wears there, and clicking swaps
 * that piece with the item on the cursor, if the viewer may wear it.
 */
public class ArmorSlotFunction implements ButtonFunction {

    /**
     * Decided by material name suffix, for example DIAMOND_HELMET ends with "_HELMET" and gives
     * HEAD, while ELYTRA gives CHEST. Null icons and materials that fit no rule give null, which
     * callers treat as "not an armor button".
     */
    static EquipmentSlot slotOf(ItemStack icon) {
        if (icon == null) {
            return null;
        }
        String name = icon.getType().name();
        if (name.endsWith("_HELMET") || name.endsWith("_HEAD") || name.endsWith("_SKULL") || icon.getType() == Material.CARVED_PUMPKIN) {
            return EquipmentSlot.HEAD;
        }
        if (name.endsWith("_CHESTPLATE") || icon.getType() == Material.ELYTRA) {
            return EquipmentSlot.CHEST;
        }
        if (name.endsWith("_LEGGINGS")) {
            return EquipmentSlot.LEGS;
        }
        if (name.endsWith("_BOOTS")) {
            return EquipmentSlot.FEET;
        }
        if (icon.getType() == Material.SHIELD) {
            return EquipmentSlot.OFF_HAND;
        }
        return null;
    }

    /**
     * The clicked stack may be whatever the viewer wears, because getIcon draws it in place of the
     * icon. When its material gives no slot (a non-armor item worn on the head), the first worn
     * slot holding a similar stack is used, checked head, chest, legs, feet, then off hand.
     */
    private static EquipmentSlot slotOfDrawn(Player viewer, ItemStack drawn) {
        EquipmentSlot slot = slotOf(drawn);
        if (slot != null || drawn == null || viewer.getEquipment() == null) {
            return slot;
        }
        for (EquipmentSlot worn : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFF_HAND}) {
            if (drawn.isSimilar(viewer.getEquipment().getItem(worn))) {
                return worn;
            }
        }
        return null;
    }

    /**
     * Only the five slots slotOf can return reach this from onClick; anything else maps to HAND.
     */
    static EquipSlot toEquipSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> EquipSlot.HEAD;
            case CHEST -> EquipSlot.CHEST;
            case LEGS -> EquipSlot.LEGS;
            case FEET -> EquipSlot.FEET;
            case OFF_HAND -> EquipSlot.OFFHAND;
            default -> EquipSlot.HAND;
        };
    }

    /**
     * Null, air and a zero or negative amount all count as empty; CustomEquippableFunction uses
     * this too.
     */
    static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    @Override
    public ItemStack getIcon(Player viewer, ItemStack icon) {
        EquipmentSlot slot = slotOf(icon);
        if (slot == null || viewer.getEquipment() == null) {
            return icon;
        }
        ItemStack worn = viewer.getEquipment().getItem(slot);
        // The worn piece is cloned, so the menu gets its own copy rather than the equipment's
        // stack.
        return isEmpty(worn) ? icon : worn.clone();
    }

    @Override
    public boolean onClick(Player viewer, InventoryClickEvent event) {
        // Cancelled before any early return, so the server never moves items for this click; the
        // swap below is done by hand.
        event.setCancelled(true);
        EquipmentSlot slot = slotOfDrawn(viewer, event.getCurrentItem());
        if (slot == null || viewer.getEquipment() == null) {
            return false;
        }
        ItemStack cursor = event.getCursor();
        ItemStack worn = viewer.getEquipment().getItem(slot);
        if (isEmpty(cursor) && isEmpty(worn)) {
            return false;
        }
        if (!isEmpty(cursor)) {
            // A cursor item must belong to the same slot (boots cannot go on the head), except in
            // the off hand, which takes any item.
            if (slot != EquipmentSlot.OFF_HAND && slotOf(cursor) != slot) {
                return false;
            }
            var profile = MythicCrucible.inst().getProfileManager().getPlayerProfile(viewer);
            if (!profile.canEquip(toEquipSlot(slot), cursor)) {
                return false;
            }
        }
        // Both sides get clones: the slot takes the cursor item or is cleared, and the cursor
        // takes the old piece.
        viewer.getEquipment().setItem(slot, isEmpty(cursor) ? null : cursor.clone());
        event.setCursor(isEmpty(worn) ? null : worn.clone());
        MythicCrucible.inst().getProfileManager().updatePlayerArmor(viewer);
        return true;
    }
}
