// Stand-in for org.bukkit.block.data.Rotatable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {
    BlockFace getRotation();

    void setRotation(BlockFace rotation);
}
