// Stand-in for org.bukkit.block.data.Directional (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

import java.util.Set;

public interface Directional extends BlockData {
    void setFacing(BlockFace facing);

    Set<BlockFace> getFaces();
}
