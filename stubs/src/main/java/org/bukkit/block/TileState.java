// Stand-in for org.bukkit.block.TileState (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

/** A state of a block that keeps more than its block data (containers...). */
public interface TileState extends BlockState {
}
