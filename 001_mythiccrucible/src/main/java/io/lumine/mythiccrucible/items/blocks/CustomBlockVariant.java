/*
 * Holds one weighted, rotated model choice for a custom block and writes it as a JSON object for
 * generated blockstate data, with the model prefixed by the pack namespace.
 */
package io.lumine.mythiccrucible.items.blocks;

import com.google.gson.JsonObject;

import io.lumine.mythiccrucible.generation.PackGenerationManager;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class CustomBlockVariant {

    private final @Getter String model;
    private @Getter @Setter Integer x;
    private @Getter @Setter Integer y;
    private @Getter @Setter Boolean uvLock;
    private @Getter @Setter Integer weight;

    /**
     * Unset fields are left out, not written as null; if only weight 2 is set, the result has just
     * the "model" and "weight" keys, and uvLock is written as "uvlock".
     */
    public JsonObject toJson() {
        var content = new JsonObject();
        content.addProperty("model", PackGenerationManager.prependNamespace() + model);
        if(getWeight() != null) content.addProperty("weight", getWeight());
        if(getY() != null) content.addProperty("y", getY());
        if(getX() != null) content.addProperty("x", getX());
        if(getUvLock() != null) content.addProperty("uvlock", getUvLock());

        return content;
    }
}
