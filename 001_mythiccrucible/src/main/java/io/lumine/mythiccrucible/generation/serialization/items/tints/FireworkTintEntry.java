/*
 * Defines a firework tint source that holds a tint index and a default colour, with TYPE as the id
 * that getType reports.
 */
package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:firework": the average colour of the firework star, or the default.
 */
@Getter
public class FireworkTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:firework";

    private final int defaultColor;

    /**
     * Both Integer arguments are unboxed into int fields, so passing null for either throws
     * NullPointerException.
     */
    public FireworkTintEntry(Integer index, Integer defaultColor) {
        super(index);
        this.defaultColor = defaultColor;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
