// Stand-in for org.bukkit.block.Biome (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

import java.util.Locale;

/** Vanilla biomes (a selection). */
public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, TAIGA, SWAMP, JUNGLE, SAVANNA, BADLANDS, MOUNTAINS, OCEAN, RIVER, BEACH, SNOWY_PLAINS,
    MUSHROOM_FIELDS, DARK_FOREST, BIRCH_FOREST, CHERRY_GROVE, MEADOW, DEEP_DARK, LUSH_CAVES, DRIPSTONE_CAVES,
    NETHER_WASTES, CRIMSON_FOREST, WARPED_FOREST, SOUL_SAND_VALLEY, BASALT_DELTAS, THE_END, END_HIGHLANDS, THE_VOID;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
