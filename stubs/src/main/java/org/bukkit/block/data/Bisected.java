// Stand-in for org.bukkit.block.data.Bisected (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half {
        TOP, BOTTOM
    }
}
