package io.lumine.mythiccrucible.utils.blocks;

import io.lumine.mythiccrucible.utils.blocks.states.PropertyBlockState;
import io.lumine.mythiccrucible.utils.blocks.states.TripwireBlockState;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Maps custom block ids 1-127 to tripwire states: the id is the bits of attached, disarmed, east,
 * north, powered, south and west (from the lowest bit). A tripwire with every switch off (id 0)
 * stays vanilla.
 */
public final class TripwireBlockHelper {

    private static final String[] SWITCHES = {"attached", "disarmed", "east", "north", "powered", "south", "west"};
    public static final int MAX_ID = (1 << SWITCHES.length) - 1;

    private TripwireBlockHelper() {
    }

    public static Optional<TripwireBlockState> getState(int blockId) {
        if (blockId < 1 || blockId > MAX_ID) return Optional.empty();
        return Optional.of(new TripwireBlockState(blockId, Material.TRIPWIRE, BooleanProperties.toProperties(SWITCHES, blockId)));
    }

    public static Optional<TripwireBlockState> getState(BlockData data) {
        if (data == null || data.getMaterial() != Material.TRIPWIRE) return Optional.empty();
        return getState(BooleanProperties.toBits(SWITCHES, PropertyBlockState.readProperties(data), false));
    }
}
