/*
 * Names the four vanilla block kinds that custom blocks can be built on, each with a solid flag
 * and alias names, and resolves config strings to a kind.
 */
package io.lumine.mythiccrucible.items.blocks;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Getter;

public enum CustomBlockType {
    MUSHROOM(true, "MUSHROOM_BLOCK", "MUSHROOMBLOCK"),
    NOTEBLOCK(true, "NOTE", "NOTE_BLOCK"),
    TRIPWIRE(false, "WIRE", "STRING"),
    CHORUS(false, "CHORUS_PLANT"),
    ;

    private final @Getter boolean isSolid;
    private final @Getter Map<String, CustomBlockType> aliasMap;

    CustomBlockType(boolean isSolid, String... aliases) {
        this.isSolid = isSolid;

        aliasMap = Maps.newConcurrentMap();
        // The constant's own name is added as an alias, so both names and aliases match.
        this.aliasMap.put(this.toString(), this);
        for(var alias : aliases) {
            this.aliasMap.put(alias, this);
        }
    }

    /**
     * Matching ignores case by upper-casing the key, e.g. "note" gives NOTEBLOCK; any unknown key
     * gives MUSHROOM.
     */
    public static CustomBlockType get(String key) {
        key = key.toUpperCase();
        for(var type : values()) {
            if(type.getAliasMap().containsKey(key)) {
                return type;
            }
        }

        return MUSHROOM;
    }
}
