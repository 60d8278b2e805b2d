// Stand-in for org.bukkit.block.data.Lightable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
}
