// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.bukkit.BukkitAdapter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A server entity seen through the host's adapter layer; equal when the entities' ids are. */
public class BukkitEntity implements AbstractEntity {
    private final Entity entity;

    public BukkitEntity(Entity entity) {
        this.entity = entity;
    }

    @Override
    public Entity getBukkitEntity() {
        return entity;
    }

    @Override
    public AbstractLocation getLocation() {
        return BukkitAdapter.adapt(entity.getLocation());
    }

    @Override
    public boolean isPlayer() {
        return entity instanceof Player;
    }

    @Override
    public AbstractPlayer asPlayer() {
        return entity instanceof Player p ? new BukkitPlayer(p) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BukkitEntity e && e.entity.getUniqueId().equals(entity.getUniqueId());
    }

    @Override
    public int hashCode() {
        return entity.getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return entity.getName();
    }
}
