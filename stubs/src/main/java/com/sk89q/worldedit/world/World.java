// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.world;

/** A server world seen by WorldEdit. */
public class World {
    private final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    public org.bukkit.World getBukkitWorld() {
        return world;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof World w && w.world.equals(world);
    }

    @Override
    public int hashCode() {
        return world.hashCode();
    }
}
