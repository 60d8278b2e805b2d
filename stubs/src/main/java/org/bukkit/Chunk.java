// Stand-in for org.bukkit.Chunk (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A 16x16 column of a world. */
public class Chunk implements PersistentDataHolder {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l != null && l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }

    /** The chunk's own stored data; kept by the world, so every handle on this chunk sees it. */
    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return world.getChunkData(x, z);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, z);
    }

    @Override
    public String toString() {
        return "Chunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
