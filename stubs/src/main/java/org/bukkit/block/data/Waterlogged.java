// Stand-in for org.bukkit.block.data.Waterlogged (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
