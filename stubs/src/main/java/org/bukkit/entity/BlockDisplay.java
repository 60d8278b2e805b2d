// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

/** A display showing one block. */
public class BlockDisplay extends Display {

    private BlockData block;

    public BlockDisplay(Location location) {
        super(location);
    }

    public BlockData getBlock() { return block; }

    public void setBlock(BlockData block) { this.block = block; }
}
