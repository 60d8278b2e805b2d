// Stand-in for org.bukkit.event.EventPriority (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
