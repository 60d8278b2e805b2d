// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

/** An event about a hanging entity. */
public abstract class HangingEvent extends Event {

    private final Hanging hanging;

    protected HangingEvent(Hanging hanging) {
        super();
        this.hanging = hanging;
    }

    public Hanging getEntity() {
        return hanging;
    }
}
