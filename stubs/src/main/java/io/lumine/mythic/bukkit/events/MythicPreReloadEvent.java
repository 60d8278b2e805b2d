// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a host reload starts, before anything is read again. */
public class MythicPreReloadEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
