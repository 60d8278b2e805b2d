package io.lumine.mythiccrucible.items.blocks;

/**
 * The direction a placed custom block faces, for blocks that keep one state per facing.
 */
public enum CustomBlockOrientation {
    UP,
    DOWN,
    NORTH,
    EAST,
    SOUTH,
    WEST
}
