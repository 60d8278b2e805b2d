// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractWorld;
import org.bukkit.World;

/** A server world seen through the host's adapter layer; equal when the worlds are. */
public class BukkitWorld implements AbstractWorld {
    private final World world;

    public BukkitWorld(World world) {
        this.world = world;
    }

    public World getBukkitWorld() {
        return world;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BukkitWorld w && w.world.equals(world);
    }

    @Override
    public int hashCode() {
        return world.hashCode();
    }

    @Override
    public String toString() {
        return world.getName();
    }
}
