// Stand-in for org.bukkit.SoundGroup (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

/** The sounds a block makes; picked from the block's material family. */
public class SoundGroup {
    private final float volume;
    private final float pitch;
    private final Sound breakSound;
    private final Sound stepSound;
    private final Sound placeSound;
    private final Sound hitSound;
    private final Sound fallSound;

    public SoundGroup(float volume, float pitch, Sound breakSound, Sound stepSound, Sound placeSound, Sound hitSound, Sound fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The group of a material: wood, wool, glass, metal, sand/grass or stone by its name. */
    public static SoundGroup of(Material material) {
        String n = material.name();
        // The family is guessed from parts of the material name, unlike Bukkit, where each block
        // reports its own sound set; for example SANDSTONE matches SAND first and GOLD_ORE matches
        // GOLD, so it sounds like metal.
        String family = n.contains("WOOL") || n.contains("CARPET") ? "WOOL"
                : n.contains("GLASS") || n.contains("ICE") ? "GLASS"
                : n.contains("IRON") || n.contains("GOLD") || n.endsWith("_BLOCK") && (n.startsWith("NETHERITE") || n.startsWith("COPPER")) ? "METAL"
                : n.contains("SAND") || n.contains("GRAVEL") || n.contains("CONCRETE_POWDER") ? "SAND"
                : n.contains("GRASS") || n.contains("LEAVES") || n.contains("DIRT") || n.contains("SAPLING") || n.equals("TRIPWIRE") ? "GRASS"
                : n.contains("PLANKS") || n.contains("LOG") || n.contains("STEM") || n.startsWith("OAK") || n.startsWith("SPRUCE")
                  || n.startsWith("BIRCH") || n.startsWith("JUNGLE") || n.startsWith("ACACIA") || n.startsWith("DARK_OAK")
                  || n.startsWith("MANGROVE") || n.startsWith("CHERRY") || n.startsWith("PALE_OAK") || n.startsWith("CRIMSON")
                  || n.startsWith("WARPED") || n.equals("NOTE_BLOCK") || n.contains("MUSHROOM_BLOCK") || n.contains("CHEST")
                  || n.equals("BARREL") || n.equals("CRAFTING_TABLE") || n.equals("BOOKSHELF") ? "WOOD"
                : "STONE";
        // Volume and pitch are fixed per family (pitch 1.0 for glass and wood, 0.8 otherwise)
        // rather than taken from each block's own values as in the game.
        return new SoundGroup(1.0f, family.equals("GLASS") || family.equals("WOOD") ? 1.0f : 0.8f,
                Sound.valueOf("BLOCK_" + family + "_BREAK"), Sound.valueOf("BLOCK_" + family + "_STEP"),
                Sound.valueOf("BLOCK_" + family + "_PLACE"), Sound.valueOf("BLOCK_" + family + "_HIT"),
                Sound.valueOf("BLOCK_" + family + "_FALL"));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public Sound getPlaceSound() {
        return placeSound;
    }
}
