// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A fixed number of item slots. */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the stacks, filling similar stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    boolean contains(Material material);

    boolean containsAtLeast(ItemStack item, int amount);

    int first(Material material);

    int firstEmpty();

    boolean isEmpty();

    void remove(ItemStack item);

    void clear();

    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();
}
