// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.inventory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Items on the cursor are spread over several slots. */
public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList handlers = new HandlerList();
    /**
     * The type, new items, slots and new cursor are stored but nothing here returns them; Bukkit
     * offers getType, getNewItems, getInventorySlots and getCursor.
     */
    private final DragType type;
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots;
    private final ItemStack oldCursor;
    private ItemStack newCursor;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.type = right ? DragType.SINGLE : DragType.EVEN;
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.addedItems = new HashMap<>(slots);
        Set<Integer> converted = new HashSet<>();
        for (int raw : slots.keySet()) converted.add(what.convertSlot(raw));
        this.containerSlots = converted;
    }

    /** The cursor before the drag (a copy). */
    public ItemStack getOldCursor() {
        return oldCursor == null ? null : oldCursor.clone();
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
