package io.lumine.mythiccrucible.items.blocks;

import org.bukkit.block.BlockFace;

/**
 * The direction a placed custom block faces, for blocks that keep one state per facing.
 */
public enum CustomBlockOrientation {
    UP(BlockFace.UP),
    DOWN(BlockFace.DOWN),
    NORTH(BlockFace.NORTH),
    EAST(BlockFace.EAST),
    SOUTH(BlockFace.SOUTH),
    WEST(BlockFace.WEST);

    private final BlockFace face;

    CustomBlockOrientation(BlockFace face) {
        this.face = face;
    }

    public BlockFace getFace() {
        return face;
    }
}
