// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.world.block;

import org.bukkit.block.data.BlockData;

/** A block type with its properties. */
public class BlockState implements BlockStateHolder<BlockState> {
    private final BlockData blockData;

    public BlockState(BlockData blockData) {
        this.blockData = blockData;
    }

    @Override
    public BlockData getBlockData() {
        return blockData.clone();
    }

    @Override
    public BaseBlock toBaseBlock() {
        return new BaseBlock(this);
    }

    @Override
    public String toString() {
        return blockData.getAsString();
    }
}
