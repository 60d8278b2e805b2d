/*
 * Defines a potion tint source holding a tint index and a default colour, with TYPE as the id that
 * getType returns.
 */
package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:potion": the potion's colour, or the default.
 */
@Getter
public class PotionTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:potion";

    private final int defaultColor;

    /**
     * ItemModelDef.addPotionTint passes ints here, but a null Integer from another caller throws
     * NullPointerException on unboxing.
     */
    public PotionTintEntry(Integer index, Integer defaultColor) {
        super(index);
        this.defaultColor = defaultColor;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
