// Stand-in for org.bukkit.block.data.type.GlassPane (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block.data.type;

public interface GlassPane extends Fence {

}
