package io.lumine.mythiccrucible.utils.blocks.states;

import java.util.Map;

import org.bukkit.Material;

/**
 * A brown, red or stem mushroom block with one combination of its six faces.
 */
public class MushroomState extends PropertyBlockState {

    public MushroomState(int uniqueId, Material material, Map<String, String> properties) {
        super(uniqueId, material, properties);
    }
}
