package io.lumine.mythiccrucible.utils.blocks.states;

import java.util.Map;

import org.bukkit.Material;

/**
 * A chorus plant with one combination of its six connections.
 */
public class ChorusBlockState extends PropertyBlockState {

    public ChorusBlockState(int uniqueId, Material material, Map<String, String> properties) {
        super(uniqueId, material, properties);
    }
}
