// Stand-in for org.bukkit.block.Container (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block with an inventory: the live one (when placed) and the captured snapshot. */
public interface Container extends TileState, InventoryHolder {
    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();
}
