// Stand-in for org.bukkit.block.data.Powerable (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
}
