/*
 * Defines the conditional item model node: a boolean property name and the definitions for its
 * true and false branches, all of which can be changed after construction through the generated
 * setters.
 */
package io.lumine.mythiccrucible.generation.serialization.items;

import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;

import lombok.Getter;
import lombok.Setter;

/**
 * "minecraft:condition": shows on_true while the boolean property (such as
 * "minecraft:using_item") holds, else on_false.
 */
@Getter
@Setter
public class ConditionDef extends ItemDefinition {
    private String property;
    private ItemDefinition on_true;
    private ItemDefinition on_false;

    /**
     * Stores the arguments unchecked, so either branch may be null; the camel-case parameters fill
     * the snake_case fields.
     */
    public ConditionDef(String property, ItemDefinition onTrue, ItemDefinition onFalse) {
        this.property = property;
        this.on_true = onTrue;
        this.on_false = onFalse;
    }

    @Override
    public String getType() {
        return "minecraft:condition";
    }
}
