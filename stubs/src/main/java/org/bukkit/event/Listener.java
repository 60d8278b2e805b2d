// Stand-in for org.bukkit.event.Listener (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event;

/** Marker for classes whose @EventHandler methods are registered with the plugin manager. */
public interface Listener {
}
