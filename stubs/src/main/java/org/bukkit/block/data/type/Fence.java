// Stand-in for org.bukkit.block.data.type.Fence (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Waterlogged;

public interface Fence extends MultipleFacing, Waterlogged {

}
