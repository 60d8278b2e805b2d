// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;
import org.bukkit.block.data.BlockData;

/** Converts between server objects and WorldEdit's. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return world == null ? null : new World(world);
    }

    public static org.bukkit.World adapt(World world) {
        return world == null ? null : world.getBukkitWorld();
    }

    public static BlockState adapt(BlockData blockData) {
        return new BlockState(blockData.clone());
    }
}
