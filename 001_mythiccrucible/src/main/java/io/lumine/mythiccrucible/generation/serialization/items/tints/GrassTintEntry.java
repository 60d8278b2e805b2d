package io.lumine.mythiccrucible.generation.serialization.items.tints;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;

import lombok.Getter;

/**
 * "minecraft:grass": the grass colour of a climate. Temperature and downfall are 0-1 in the game;
 * config values above 1 are read as percent, so 50 means 0.5.
 */
@Getter
public class GrassTintEntry extends ItemModelDef.TintEntry {
    public static final String TYPE = "minecraft:grass";

    private final float temperature;
    private final float downfall;

    public GrassTintEntry(Integer index, Integer temperature, Integer downfall) {
        this(index, fraction(temperature), fraction(downfall));
    }

    /**
     * A grass tint from the game's own 0-1 values.
     */
    public static GrassTintEntry of(int index, float temperature, float downfall) {
        return new GrassTintEntry(index, temperature, downfall);
    }

    private GrassTintEntry(int index, float temperature, float downfall) {
        super(index);
        this.temperature = temperature;
        this.downfall = downfall;
    }

    private static float fraction(Integer value) {
        if (value == null) return 0f;
        return value > 1 ? value / 100f : value;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
