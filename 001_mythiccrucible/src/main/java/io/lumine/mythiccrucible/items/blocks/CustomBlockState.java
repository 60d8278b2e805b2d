package io.lumine.mythiccrucible.items.blocks;

import org.bukkit.block.data.BlockData;

/**
 * One vanilla block state borrowed to show a custom block.
 */
public interface CustomBlockState {

    /**
     * The custom block id this state stands for; it keys the custom block registries.
     */
    int getUniqueId();

    /**
     * A fresh block data of this state.
     */
    BlockData createBlockData();

    /**
     * The state's properties as written in a blockstate file's "variants", e.g.
     * {@code "instrument=harp,note=1,powered=false"}.
     */
    String getVariant();
}
