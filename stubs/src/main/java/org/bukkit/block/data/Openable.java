// Stand-in for org.bukkit.block.data.Openable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Openable extends BlockData {
}
