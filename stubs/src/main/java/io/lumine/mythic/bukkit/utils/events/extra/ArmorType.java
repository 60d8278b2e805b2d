// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.events.extra;

import org.bukkit.inventory.ItemStack;

/** The four armour slots, with the slot index each has in a player inventory. */
public enum ArmorType {
    HELMET(39), CHESTPLATE(38), LEGGINGS(37), BOOTS(36);

    private final int slot;

    ArmorType(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    /** The slot an item goes to, by its material's name; null for non-armour. */
    public static ArmorType matchType(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        String name = item.getType().name();
        if (name.endsWith("_HELMET") || name.endsWith("_SKULL") || name.endsWith("_HEAD") || name.equals("CARVED_PUMPKIN")) return HELMET;
        if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")) return CHESTPLATE;
        if (name.endsWith("_LEGGINGS")) return LEGGINGS;
        if (name.endsWith("_BOOTS")) return BOOTS;
        return null;
    }
}
