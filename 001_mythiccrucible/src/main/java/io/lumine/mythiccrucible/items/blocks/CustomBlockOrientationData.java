package io.lumine.mythiccrucible.items.blocks;

/**
 * The block state and model rotation a custom block uses when placed facing one orientation.
 */
public record CustomBlockOrientationData(CustomBlockOrientation orientation, CustomBlockState state, int rotationX, int rotationY) {
}
