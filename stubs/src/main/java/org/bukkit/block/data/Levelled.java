// Stand-in for org.bukkit.block.data.Levelled (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
