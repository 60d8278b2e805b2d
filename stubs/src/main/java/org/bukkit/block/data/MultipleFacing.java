// Stand-in for org.bukkit.block.data.MultipleFacing (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface MultipleFacing extends BlockData {
}
