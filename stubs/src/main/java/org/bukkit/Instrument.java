// Stand-in for org.bukkit.Instrument (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

/** Note block instruments, with the name the block state uses. */
public enum Instrument {
    PIANO("harp"), BASS_DRUM("basedrum"), SNARE_DRUM("snare"), STICKS("hat"), BASS_GUITAR("bass"), FLUTE("flute"),
    BELL("bell"), GUITAR("guitar"), CHIME("chime"), XYLOPHONE("xylophone"), IRON_XYLOPHONE("iron_xylophone"),
    COW_BELL("cow_bell"), DIDGERIDOO("didgeridoo"), BIT("bit"), BANJO("banjo"), PLING("pling"), ZOMBIE("zombie"),
    SKELETON("skeleton"), CREEPER("creeper"), DRAGON("dragon"), WITHER_SKELETON("wither_skeleton"), PIGLIN("piglin"),
    CUSTOM_HEAD("custom_head");

    private final String stateName;

    Instrument(String stateName) {
        this.stateName = stateName;
    }

    /** The value of the note block's "instrument" property. */
    public String getStateName() {
        return stateName;
    }

    public static Instrument fromStateName(String name) {
        for (Instrument i : values()) if (i.stateName.equalsIgnoreCase(name) || i.name().equalsIgnoreCase(name)) return i;
        return null;
    }
}
