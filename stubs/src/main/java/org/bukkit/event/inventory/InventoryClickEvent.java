// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an inventory view. */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;
    private final int whichSlot;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.click = click;
        this.action = action;
        this.slotType = type;
        this.rawSlot = slot;
        this.whichSlot = view.convertSlot(slot);
        this.hotbarKey = -1;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    /** The item on the cursor (an air stack when empty). */
    public ItemStack getCursor() {
        return getView().getCursor();
    }

    public void setCursor(ItemStack stack) {
        getView().setCursor(stack);
    }

    /** The item in the clicked slot (the stack itself; an air stack when empty; null outside the window). */
    public ItemStack getCurrentItem() {
        if (slotType == InventoryType.SlotType.OUTSIDE) return null;
        ItemStack item = getView().getItem(rawSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setCurrentItem(ItemStack stack) {
        if (slotType != InventoryType.SlotType.OUTSIDE) getView().setItem(rawSlot, stack);
    }

    /** The inventory the click landed in; null outside the window. */
    public Inventory getClickedInventory() {
        return getView().getInventory(rawSlot);
    }

    public int getSlot() {
        return whichSlot;
    }

    /** The hotbar key pressed (0-8) for number-key clicks, otherwise -1. */
    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
