// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.adapters;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

/** A server entity seen through the host's adapter layer; the bukkit module implements it. */
public interface AbstractEntity {
    Entity getBukkitEntity();

    AbstractLocation getLocation();

    boolean isPlayer();

    AbstractPlayer asPlayer();

    default PersistentDataContainer getDataContainer() {
        return getBukkitEntity().getPersistentDataContainer();
    }
}
