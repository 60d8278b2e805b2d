// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

/** Something blocks can be written to. */
public interface Extent {

    <B extends BlockStateHolder<B>> boolean setBlock(BlockVector3 position, B block) throws WorldEditException;
}
