// Stand-in for org.bukkit.block.data.type.Light (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;

public interface Light extends Levelled, Waterlogged {

}
