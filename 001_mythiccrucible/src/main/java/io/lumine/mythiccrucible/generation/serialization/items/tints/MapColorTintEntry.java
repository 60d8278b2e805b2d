/*
 * Defines a map colour tint source: a tint index plus a fallback colour, with TYPE as the id that
 * getType returns.
 */
package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:map_color": the filled map's colour, or the default.
 */
@Getter
public class MapColorTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:map_color";

    private final int defaultColor;

    /**
     * Unboxes both arguments, so a null index or default colour throws NullPointerException.
     */
    public MapColorTintEntry(Integer index, Integer defaultColor) {
        super(index);
        this.defaultColor = defaultColor;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
