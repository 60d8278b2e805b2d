package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:custom_model_data": the first colour of the item's custom model data, or the default.
 */
@Getter
public class CustomModelDataTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:custom_model_data";

    private final int defaultColor;

    public CustomModelDataTintEntry(Integer index, Integer defaultColor) {
        super(index);
        this.defaultColor = defaultColor;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
