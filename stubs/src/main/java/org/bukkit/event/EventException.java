// Stand-in for org.bukkit.event.EventException (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event;

/** Wraps what a handler threw. */
public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
