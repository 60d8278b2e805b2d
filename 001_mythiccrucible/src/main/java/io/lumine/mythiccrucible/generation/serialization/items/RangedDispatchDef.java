package io.lumine.mythiccrucible.generation.serialization.items;

import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * "minecraft:range_dispatch": the property's value times scale picks the entry with the highest
 * threshold not above it, else the fallback.
 */
@Getter
@Setter
public class RangedDispatchDef extends ItemDefinition {
    private String property;
    private double scale;
    private final List<RangedDispatchEntry> entries = new ArrayList<>();
    private ItemDefinition fallback;

    /**
     * Dispatch on the item's first custom model data number, keeping the given model for items
     * without one (or below every threshold).
     */
    public RangedDispatchDef(ItemDefinition fallback) {
        this(fallback, "minecraft:custom_model_data", 1.0D);
    }

    public RangedDispatchDef(ItemDefinition fallback, String property, double scale) {
        this.fallback = fallback;
        this.property = property;
        this.scale = scale;
    }

    public void addEntry(ItemDefinition model, double threshold) {
        entries.add(new RangedDispatchEntry(threshold, model));
    }

    @Override
    public String getType() {
        return "minecraft:range_dispatch";
    }

    public record RangedDispatchEntry(double threshold, ItemDefinition model) {
    }
}
