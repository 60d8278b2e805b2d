// Stand-in for org.bukkit.block.data.type.Gate (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;

public interface Gate extends Directional, Openable, Powerable {

}
