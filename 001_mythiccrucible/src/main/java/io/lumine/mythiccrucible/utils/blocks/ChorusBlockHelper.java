package io.lumine.mythiccrucible.utils.blocks;

import io.lumine.mythiccrucible.utils.blocks.states.ChorusBlockState;
import io.lumine.mythiccrucible.utils.blocks.states.PropertyBlockState;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Maps custom block ids 1-63 to chorus plant states: the id is the connection bits (down, east,
 * north, south, up, west from the lowest bit). A plant with no connection (id 0) stays vanilla.
 */
public final class ChorusBlockHelper {

    private static final String[] FACES = {"down", "east", "north", "south", "up", "west"};
    public static final int MAX_ID = (1 << FACES.length) - 1;

    private ChorusBlockHelper() {
    }

    public static Optional<ChorusBlockState> getState(int blockId) {
        if (blockId < 1 || blockId > MAX_ID) return Optional.empty();
        return Optional.of(new ChorusBlockState(blockId, Material.CHORUS_PLANT, BooleanProperties.toProperties(FACES, blockId)));
    }

    public static Optional<ChorusBlockState> getState(BlockData data) {
        if (data == null || data.getMaterial() != Material.CHORUS_PLANT) return Optional.empty();
        return getState(BooleanProperties.toBits(FACES, PropertyBlockState.readProperties(data), false));
    }
}
