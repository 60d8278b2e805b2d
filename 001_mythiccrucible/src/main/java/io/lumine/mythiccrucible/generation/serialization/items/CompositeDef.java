/*
 * Defines the composite item model node: an ordered list of child definitions that are drawn
 * together, with getType naming the node's type.
 */
package io.lumine.mythiccrucible.generation.serialization.items;

import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * "minecraft:composite": renders every listed model on top of each other.
 */
@Getter
public class CompositeDef extends ItemDefinition {
    private final List<ItemDefinition> models = new ArrayList<>();

    /**
     * Appends without checks, so null or repeated children are kept, in call order.
     */
    public void addModel(ItemDefinition model) {
        models.add(model);
    }

    @Override
    public String getType() {
        return "minecraft:composite";
    }
}
