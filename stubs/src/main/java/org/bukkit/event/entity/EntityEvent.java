// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

/** An event about one entity. */
public abstract class EntityEvent extends Event {

    private final Entity entity;

    protected EntityEvent(Entity what) {
        super();
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }
}
