// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockStateHolder;
import org.bukkit.block.Block;

/** The end of an extent chain: writes the block data into the server world. */
public class WorldExtent implements Extent {
    private final World world;

    public WorldExtent(World world) {
        this.world = world;
    }

    @Override
    public <B extends BlockStateHolder<B>> boolean setBlock(BlockVector3 position, B block) throws WorldEditException {
        Block target = world.getBukkitWorld().getBlockAt(position.x(), position.y(), position.z());
        target.setBlockData(block.getBlockData());
        return true;
    }
}
