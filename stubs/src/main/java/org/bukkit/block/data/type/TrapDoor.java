// Stand-in for org.bukkit.block.data.type.TrapDoor (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Waterlogged;

public interface TrapDoor extends Bisected, Directional, Openable, Powerable, Waterlogged {

}
