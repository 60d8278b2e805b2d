// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockStateHolder;

/** An extent that passes every change on to the extent it wraps. */
public abstract class AbstractDelegateExtent implements Extent {
    private final Extent extent;

    protected AbstractDelegateExtent(Extent extent) {
        this.extent = extent;
    }

    @Override
    public <B extends BlockStateHolder<B>> boolean setBlock(BlockVector3 position, B block) throws WorldEditException {
        return extent.setBlock(position, block);
    }
}
