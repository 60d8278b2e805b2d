// Stand-in for org.bukkit.block.data.type.Sign (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.Waterlogged;

public interface Sign extends Rotatable, Waterlogged {

}
