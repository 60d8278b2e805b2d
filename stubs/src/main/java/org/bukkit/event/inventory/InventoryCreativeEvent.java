// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A creative-mode player puts an item into their inventory. */
public class InventoryCreativeEvent extends InventoryClickEvent {

    private static final HandlerList handlers = new HandlerList();
    private ItemStack item;

    public InventoryCreativeEvent(InventoryView what, InventoryType.SlotType type, int slot, ItemStack newItem) {
        super(what, type, slot, ClickType.CREATIVE, InventoryAction.PLACE_ALL);
        this.item = newItem;
    }

    @Override
    public ItemStack getCursor() {
        return item;
    }

    @Override
    public void setCursor(ItemStack item) {
        this.item = item;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
