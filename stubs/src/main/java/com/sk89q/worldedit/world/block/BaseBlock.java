// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.world.block;

import org.bukkit.block.data.BlockData;

/** A block state as placed by edits. */
public class BaseBlock implements BlockStateHolder<BaseBlock> {
    private final BlockState state;

    public BaseBlock(BlockState state) {
        this.state = state;
    }

    @Override
    public BlockData getBlockData() {
        return state.getBlockData();
    }

    @Override
    public BaseBlock toBaseBlock() {
        return this;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
