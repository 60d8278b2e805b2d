// Stand-in for org.bukkit.event.HandlerList (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * Each concrete event class holds one of these in a static field. The registrations themselves
 * are kept by the plugin manager (by event class, matched with isInstance), so removing a
 * listener or a plugin goes there.
 */
public class HandlerList {

    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().unregisterListener(listener);
    }
}
