// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.world.block;

import org.bukkit.block.data.BlockData;

/** A block value: state, or state with extra data. */
public interface BlockStateHolder<B extends BlockStateHolder<B>> {

    /** The server block data this value places. */
    BlockData getBlockData();

    BaseBlock toBaseBlock();
}
