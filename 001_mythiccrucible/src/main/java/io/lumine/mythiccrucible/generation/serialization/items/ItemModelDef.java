package io.lumine.mythiccrucible.generation.serialization.items;

import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;
import io.lumine.mythiccrucible.generation.serialization.items.tints.DyeTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.PotionTintEntry;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * "minecraft:model": one block/item model, with optional tints by tint index.
 */
@Getter
@Setter
public class ItemModelDef extends ItemDefinition {
    private String model;
    private final List<TintEntry> tints = new ArrayList<>();

    /**
     * @param model     a model path such as "item/ruby_sword"; one with a namespace is kept as is
     * @param namespace the namespace to put in front, or null for the default one
     */
    public ItemModelDef(String model, String namespace) {
        if (model != null && !model.contains(":")) {
            model = PackGenerationManager.prependNamespace(namespace) + model;
        }
        this.model = model;
    }

    /**
     * Adds a tint; one already set for the same index is replaced.
     */
    public void addTint(TintEntry tint) {
        tints.removeIf(t -> t.getIndex() == tint.getIndex());
        tints.add(tint);
    }

    public void addDyeTint(int index, int defaultColor) {
        addTint(new DyeTintEntry(index, defaultColor));
    }

    public void addPotionTint(int index, int defaultColor) {
        addTint(new PotionTintEntry(index, defaultColor));
    }

    @Override
    public String getType() {
        return "minecraft:model";
    }

    /**
     * A tint source; its index is the tintindex of the model faces it colours, which is its
     * position in the written "tints" list.
     */
    @Getter
    @Setter
    public abstract static class TintEntry {
        private int index;

        protected TintEntry(int index) {
            this.index = index;
        }

        public abstract String getType();
    }
}
