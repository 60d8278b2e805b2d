// Stand-in for org.bukkit.block.BlockState (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A captured copy of a block (type, data and its tile data); update() writes it back. */
public interface BlockState {
    Block getBlock();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    World getWorld();

    Chunk getChunk();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean isPlaced();

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
