// Stand-in for org.bukkit.plugin.EventExecutor (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Delivers one event to one listener. */
@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
