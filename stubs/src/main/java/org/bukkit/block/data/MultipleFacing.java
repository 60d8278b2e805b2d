// Stand-in for org.bukkit.block.data.MultipleFacing (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

import java.util.Set;

public interface MultipleFacing extends BlockData {
    boolean hasFace(BlockFace face);

    void setFace(BlockFace face, boolean has);

    Set<BlockFace> getFaces();

    Set<BlockFace> getAllowedFaces();
}
