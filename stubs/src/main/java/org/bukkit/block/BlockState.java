// Stand-in for org.bukkit.block.BlockState (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A captured copy of a block (type, data and its tile data); update() writes it back. */
public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
