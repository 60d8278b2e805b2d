/*
 * Defines a dye tint source: a tint index plus the default colour, with TYPE as the id that
 * getType returns.
 */
package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:dye": the item's dyed colour, or the default when undyed.
 */
@Getter
public class DyeTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:dye";

    private final int defaultColor;

    /**
     * ItemModelDef.addDyeTint passes ints here, but a null Integer from another caller would throw
     * NullPointerException on unboxing.
     */
    public DyeTintEntry(Integer index, Integer defaultColor) {
        super(index);
        this.defaultColor = defaultColor;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
