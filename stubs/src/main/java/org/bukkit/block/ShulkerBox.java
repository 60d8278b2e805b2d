// Stand-in for org.bukkit.block.ShulkerBox (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

public interface ShulkerBox extends Container {
}
