// Stand-in for org.bukkit.block.data.type.WallHangingSign (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface WallHangingSign extends Directional, Waterlogged {

}
