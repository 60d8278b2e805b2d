package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.bukkit.utils.version.MinecraftVersion;

import java.util.List;

/**
 * Game version to resource-pack and data-pack format numbers, and the pack features that depend
 * on the version. Versions are compared by their numeric parts, so "1.21" equals "1.21.0".
 */
public final class PackFormatTable {
    /** The lowest format that still reads item model definitions (1.21.4). */
    static final int ITEM_DEFINITION_FORMAT = 46;

    /** Versions that have item model definitions of their own; each may get an overlay. */
    private static final List<String> KNOWN_VERSIONS = List.of(
            "1.21.4", "1.21.5", "1.21.6", "1.21.7", "1.21.8", "1.21.9", "1.21.10");

    private PackFormatTable() {
    }

    public static List<String> knownVersions() {
        return KNOWN_VERSIONS;
    }

    /**
     * The resource-pack format of a version; versions after the table get the newest number.
     */
    public static int resourceFormatFor(MinecraftVersion version) {
        int[] v = parts(version);
        if (before(v, 1, 20, 0)) return 15;
        if (before(v, 1, 20, 2)) return 15;
        if (before(v, 1, 20, 3)) return 18;
        if (before(v, 1, 20, 5)) return 22;
        if (before(v, 1, 21, 0)) return 32;
        if (before(v, 1, 21, 2)) return 34;
        if (before(v, 1, 21, 4)) return 42;
        if (before(v, 1, 21, 5)) return 46;
        if (before(v, 1, 21, 6)) return 55;
        if (before(v, 1, 21, 7)) return 63;
        if (before(v, 1, 21, 9)) return 64;
        return 69;
    }

    /**
     * The pack_format to declare. With ViaBackwards older clients join, so the format is capped
     * at the first one with item model definitions, which the generated layout needs; the
     * overlays' supported ranges cover the newer clients.
     */
    public static int effectiveFormatFor(MinecraftVersion version, boolean viaBackwardsLoaded) {
        int format = resourceFormatFor(version);
        if (viaBackwardsLoaded && format > ITEM_DEFINITION_FORMAT) {
            return ITEM_DEFINITION_FORMAT;
        }
        return format;
    }

    public static int datapackFormatFor(MinecraftVersion version) {
        int[] v = parts(version);
        if (before(v, 1, 19, 4)) return 10;
        if (before(v, 1, 20, 0)) return 12;
        if (before(v, 1, 20, 2)) return 15;
        if (before(v, 1, 20, 3)) return 18;
        if (before(v, 1, 20, 5)) return 26;
        if (before(v, 1, 21, 0)) return 41;
        if (before(v, 1, 21, 2)) return 48;
        if (before(v, 1, 21, 4)) return 57;
        if (before(v, 1, 21, 5)) return 61;
        if (before(v, 1, 21, 6)) return 71;
        if (before(v, 1, 21, 7)) return 80;
        if (before(v, 1, 21, 9)) return 81;
        return 88;
    }

    /** Item model definitions (assets/&lt;ns&gt;/items) exist from 1.21.4. */
    public static boolean supportsItemModelDefinition(MinecraftVersion version) {
        return version != null && !before(parts(version), 1, 21, 4);
    }

    /** From 1.21.11 item textures live in their own atlas (items.json) beside blocks.json. */
    public static boolean requiresSplitAtlases(MinecraftVersion version) {
        return version != null && !before(parts(version), 1, 21, 11);
    }

    /**
     * Numeric parts of a version such as "1.21.4" or "1.21.4-R0.1-SNAPSHOT"; missing parts are 0.
     */
    static int[] parts(MinecraftVersion version) {
        return parts(version == null ? null : version.getVersion());
    }

    static int[] parts(String version) {
        int[] out = new int[3];
        if (version == null) return out;
        String s = version.trim();
        int dash = s.indexOf('-');
        if (dash >= 0) s = s.substring(0, dash);
        String[] split = s.split("\\.");
        for (int i = 0; i < out.length && i < split.length; i++) {
            try {
                out[i] = Integer.parseInt(split[i].replaceAll("[^0-9]", ""));
            } catch (NumberFormatException ignored) {
                out[i] = 0;
            }
        }
        return out;
    }

    static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        }
        return 0;
    }

    private static boolean before(int[] v, int major, int minor, int patch) {
        return compare(v, new int[]{major, minor, patch}) < 0;
    }
}
