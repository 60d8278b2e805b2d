// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.world;

import java.util.Collections;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/** The entities of a chunk are loaded. */
public class EntitiesLoadEvent extends WorldEvent {

    private static final HandlerList handlers = new HandlerList();
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        super(chunk.getWorld());
        this.chunk = chunk;
        this.entities = entities;
    }

    public List<Entity> getEntities() {
        return Collections.unmodifiableList(entities);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
