package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonObject;

/**
 * One node of an item model definition (assets/&lt;ns&gt;/items/*.json): a model, a condition, a
 * select, a range dispatch, a composite, a special model or an empty model. Nodes are written and
 * read by {@link ItemDefinitionTypeAdapter}; properties a node type does not model itself (for
 * example the "component" of a component select) are kept in {@link #getExtra()} so that a
 * definition read from the game's files is written back unchanged.
 */
public abstract class ItemDefinition {
    private transient JsonObject extra;

    /**
     * The node's "type", for example "minecraft:model".
     */
    public abstract String getType();

    public JsonObject getExtra() {
        return extra;
    }

    public void setExtra(JsonObject extra) {
        this.extra = extra;
    }
}
