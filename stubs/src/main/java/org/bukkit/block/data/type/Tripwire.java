// Stand-in for org.bukkit.block.data.type.Tripwire (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Attachable;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Powerable;

public interface Tripwire extends Attachable, MultipleFacing, Powerable {
}
