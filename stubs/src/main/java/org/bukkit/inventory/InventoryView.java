// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a human looks at: a top inventory over their own (bottom) inventory. Raw slots count the
 * top first; in a player's bottom inventory the 27 storage slots come before the hotbar.
 */
public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public HumanEntity getPlayer() { return player; }

    public InventoryType getType() { return top.getType(); }

    /** True for the view of a player's own inventory (2x2 grid, armor, storage, hotbar, off hand). */
    private boolean ownInventory() {
        return top.getType() == InventoryType.CRAFTING && bottom instanceof PlayerInventory;
    }

    public int countSlots() {
        if (ownInventory()) return 46;
        return top.getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize());
    }

    /** The inventory a raw slot belongs to; null outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside its own inventory for a raw slot. */
    public int convertSlot(int rawSlot) {
        if (ownInventory()) {
            if (rawSlot < 5) return rawSlot;
            if (rawSlot < 9) return 39 - (rawSlot - 5);   // helmet, chestplate, leggings, boots
            if (rawSlot < 36) return rawSlot;
            if (rawSlot < 45) return rawSlot - 36;        // hotbar
            return 40;                                    // off hand
        }
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        if (bottom instanceof PlayerInventory) return i < 27 ? i + 9 : i - 27;
        return i;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() { return player.getItemOnCursor(); }

    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
}
