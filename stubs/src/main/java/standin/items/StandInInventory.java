// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package standin.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory that really holds its slots. {@link #setItem} stores a copy; {@link #getItem}
 * hands out the stored stack itself (changing it changes the slot), and null for an empty slot.
 */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private int maxStackSize = 99;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public StandInInventory(InventoryHolder holder, InventoryType type) {
        this(holder, type, type.getDefaultSize(), type.getDefaultTitle());
    }

    protected StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (size < 0) throw new IllegalArgumentException("Negative inventory size");
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && item.isEmpty()) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    private int stackLimit(ItemStack item) { return Math.min(maxStackSize, item.getMaxStackSize()); }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here like an empty one; the server's inventory rejects a null
            // item with an IllegalArgumentException instead.
            if (item == null || item.isEmpty()) continue;
            int remaining = item.getAmount();
            int limit = stackLimit(item);
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < limit) {
                    int move = Math.min(remaining, limit - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int s = firstStorageEmpty(); s >= 0 && remaining > 0; s = firstStorageEmpty()) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(remaining, limit));
                slots[s] = put;
                remaining -= put.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** The first empty slot that {@link #addItem} may fill. */
    protected int firstStorageEmpty() { return firstEmpty(); }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Too many items for this inventory");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() { return getContents(); }

    @Override
    public boolean contains(Material material) { return first(material) >= 0; }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int total = 0;
        for (ItemStack there : getContents()) if (there != null && there.isSimilar(item)) total += there.getAmount();
        return total >= amount;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < slots.length; i++) {
            ItemStack there = getItem(i);
            if (there != null && there.getType() == material) return i;
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) if (item != null && item.equals(getItem(i))) slots[i] = null;
    }

    @Override
    public void clear() { Arrays.fill(slots, null); }

    @Override
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    public void addViewer(HumanEntity viewer) { if (!viewers.contains(viewer)) viewers.add(viewer); }

    public void removeViewer(HumanEntity viewer) { viewers.remove(viewer); }

    @Override
    public InventoryType getType() { return type; }

    @Override
    public InventoryHolder getHolder() { return holder; }

    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + type + ", " + title + ", " + Arrays.toString(slots) + "}"; }
}
