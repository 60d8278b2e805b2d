/*
 * Defines the empty item model node as one shared object.
 */
package io.lumine.mythiccrucible.generation.serialization.items;

import io.lumine.mythiccrucible.generation.serialization.ItemDefinition;

/**
 * "minecraft:empty": renders nothing.
 */
public final class EmptyDef extends ItemDefinition {
    public static final EmptyDef INSTANCE = new EmptyDef();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private EmptyDef() {
    }

    @Override
    public String getType() {
        return "minecraft:empty";
    }
}
