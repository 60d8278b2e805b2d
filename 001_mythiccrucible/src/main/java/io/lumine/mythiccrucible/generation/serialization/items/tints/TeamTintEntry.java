/*
 * Defines a team tint source: a tint index plus a default colour, with TYPE as the id that getType
 * returns.
 */
package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:team": the holder's team colour, or the default.
 */
@Getter
public class TeamTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:team";

    private final int defaultColor;

    /**
     * Unboxing the Integer arguments means a null index or default colour throws
     * NullPointerException.
     */
    public TeamTintEntry(Integer index, Integer defaultColor) {
        super(index);
        this.defaultColor = defaultColor;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
