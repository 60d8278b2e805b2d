/*
 * Defines a tint source that gives one fixed colour at its tint index, with TYPE as the id that
 * getType returns.
 */
package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:constant": always the given RGB colour.
 */
@Getter
public class ConstantTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:constant";

    private final int value;

    /**
     * The boxed arguments are unboxed, so a null index or value throws NullPointerException.
     */
    public ConstantTintEntry(Integer index, Integer value) {
        super(index);
        this.value = value;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
