package io.lumine.mythiccrucible.utils.blocks.states;

import java.util.Map;

import org.bukkit.Material;

/**
 * A tripwire with one combination of its seven switches.
 */
public class TripwireBlockState extends PropertyBlockState {

    public TripwireBlockState(int uniqueId, Material material, Map<String, String> properties) {
        super(uniqueId, material, properties);
    }
}
