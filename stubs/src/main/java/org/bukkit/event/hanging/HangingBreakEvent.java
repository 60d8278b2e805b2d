// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A hanging entity (frame, painting) is removed. */
public class HangingBreakEvent extends HangingEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final RemoveCause cause;
    private boolean cancelled;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** Why a hanging entity was removed. */
    public enum RemoveCause {
        ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
