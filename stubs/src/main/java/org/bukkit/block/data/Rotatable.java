// Stand-in for org.bukkit.block.data.Rotatable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Rotatable extends BlockData {
}
