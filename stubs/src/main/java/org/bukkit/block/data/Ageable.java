// Stand-in for org.bukkit.block.data.Ageable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
}
