// Stand-in for org.bukkit.block.data.type.HangingSign (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Attachable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.Waterlogged;

public interface HangingSign extends Attachable, Rotatable, Waterlogged {

}
