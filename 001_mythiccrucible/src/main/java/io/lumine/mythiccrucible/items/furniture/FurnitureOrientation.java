package io.lumine.mythiccrucible.items.furniture;

/**
 * How a furniture piece faces once placed: STATIC rests on the block below and turns with the
 * placer's yaw, FLIPPED hangs from the block above, ATTACHED sticks to the clicked wall and does
 * not turn.
 */
public enum FurnitureOrientation {
    STATIC,
    FLIPPED,
    ATTACHED
}
