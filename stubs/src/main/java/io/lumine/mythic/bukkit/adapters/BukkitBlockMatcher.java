// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractBlockMatcher;
import io.lumine.mythic.bukkit.utils.logging.Log;
import org.bukkit.block.Block;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Matches blocks against a list of block types and "#tags", comma separated; names may carry the
 * "minecraft:" namespace.
 */
public class BukkitBlockMatcher implements AbstractBlockMatcher {
    /**
     * Only these two tags are known to this stub; the server's other block tags, such as #logs,
     * make parse log a warning and add nothing, so they match no block.
     */
    private static final Map<String, Set<String>> TAGS = Map.of(
            "air", Set.of("AIR", "CAVE_AIR", "VOID_AIR"),
            "replaceable", Set.of("AIR", "CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "SHORT_GRASS", "GRASS", "TALL_GRASS",
                    "FERN", "LARGE_FERN", "DEAD_BUSH", "SNOW", "VINE", "GLOW_LICHEN", "SEAGRASS", "TALL_SEAGRASS",
                    "FIRE", "SOUL_FIRE", "LIGHT", "STRUCTURE_VOID", "HANGING_ROOTS", "CRIMSON_ROOTS", "WARPED_ROOTS",
                    "NETHER_SPROUTS", "BUSH", "SHORT_DRY_GRASS", "TALL_DRY_GRASS", "LEAF_LITTER", "RESIN_CLUMP"));

    private final Set<String> materials;

    private BukkitBlockMatcher(Set<String> materials) {
        this.materials = materials;
    }

    public static BukkitBlockMatcher parse(String text) {
        Set<String> materials = new HashSet<>();
        if (text != null) {
            for (String raw : text.split(",")) {
                String entry = raw.trim().toLowerCase(Locale.ROOT);
                if (entry.isEmpty()) continue;
                boolean tag = entry.startsWith("#");
                if (tag) entry = entry.substring(1);
                if (entry.startsWith("minecraft:")) entry = entry.substring("minecraft:".length());
                if (tag) {
                    Set<String> members = TAGS.get(entry);
                    if (members == null) Log.warn("Unknown block tag #" + entry + " in '" + text + "'");
                    else materials.addAll(members);
                } else {
                    materials.add(entry.toUpperCase(Locale.ROOT));
                }
            }
        }
        return new BukkitBlockMatcher(materials);
    }

    public boolean matches(Block block) {
        return block != null && materials.contains(block.getType().name());
    }
}
