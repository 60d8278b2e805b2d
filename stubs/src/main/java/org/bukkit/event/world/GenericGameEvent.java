// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.world;

import org.bukkit.GameEvent;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A game event happens in a world (a block placed, a note played...). */
public class GenericGameEvent extends WorldEvent implements Cancellable {

    private static final HandlerList handlers = new HandlerList();
    private final GameEvent event;
    private final Location location;
    private final Entity entity;
    /**
     * The radius is stored, but this stub has no getRadius or setRadius, unlike Bukkit.
     */
    private int radius;
    private boolean cancelled;

    public GenericGameEvent(GameEvent event, Location location, Entity entity, int radius, boolean isAsync) {
        // isAsync is ignored here, whereas Bukkit passes it on so the event reports itself as
        // asynchronous.
        super(location.getWorld());
        this.event = event;
        this.location = location;
        this.entity = entity;
        this.radius = radius;
    }

    public GameEvent getEvent() {
        return event;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public Location getLocation() {
        return location.clone();
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
