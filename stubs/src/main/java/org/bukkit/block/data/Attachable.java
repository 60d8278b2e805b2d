// Stand-in for org.bukkit.block.data.Attachable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Attachable extends BlockData {
}
