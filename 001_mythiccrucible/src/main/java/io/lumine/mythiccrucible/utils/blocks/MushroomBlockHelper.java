package io.lumine.mythiccrucible.utils.blocks;

import io.lumine.mythiccrucible.utils.blocks.states.MushroomState;
import io.lumine.mythiccrucible.utils.blocks.states.PropertyBlockState;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Maps custom block ids to mushroom block states. Each of the three mushroom materials gives 63
 * face combinations; the 64th, all faces shown, is the plain block and is never used. Ids 1-63
 * are brown mushroom blocks, 64-126 red ones and 127-189 stems; within a material the id minus
 * one is the face bits (down, east, north, south, up, west from the lowest bit).
 */
public final class MushroomBlockHelper {

    private static final Material[] MATERIALS = {Material.BROWN_MUSHROOM_BLOCK, Material.RED_MUSHROOM_BLOCK, Material.MUSHROOM_STEM};
    private static final String[] FACES = {"down", "east", "north", "south", "up", "west"};
    private static final int PER_MATERIAL = 63;
    public static final int MAX_ID = PER_MATERIAL * MATERIALS.length;

    private MushroomBlockHelper() {
    }

    public static Optional<MushroomState> getMushroomState(int blockId) {
        if (blockId < 1 || blockId > MAX_ID) return Optional.empty();
        int index = blockId - 1;
        Material material = MATERIALS[index / PER_MATERIAL];
        int bits = index % PER_MATERIAL;
        return Optional.of(new MushroomState(blockId, material, BooleanProperties.toProperties(FACES, bits)));
    }

    public static Optional<MushroomState> getMushroomState(BlockData data) {
        if (data == null) return Optional.empty();
        int materialIndex = -1;
        for (int i = 0; i < MATERIALS.length; i++) {
            if (MATERIALS[i] == data.getMaterial()) materialIndex = i;
        }
        if (materialIndex < 0) return Optional.empty();
        // A placed mushroom block shows every face unless told otherwise.
        int bits = BooleanProperties.toBits(FACES, PropertyBlockState.readProperties(data), true);
        if (bits >= PER_MATERIAL) return Optional.empty();
        return getMushroomState(materialIndex * PER_MATERIAL + bits + 1);
    }
}
