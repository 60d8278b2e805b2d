/*
 * Converts the inner model object of a special node to a SpecialModelType and back. The type is
 * held apart and qualified, and every other property is held as raw JSON. Reading removes "type"
 * from a copy of the object, and writing puts the type first and then the properties. A node read
 * and written again keeps all its properties.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.lumine.mythiccrucible.generation.serialization.items.SpecialDef;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The "model" object of a special model: {"type": "minecraft:head", "kind": "player", ...}. The
 * type's own properties are written beside the type as they are.
 */
public class ItemDefinitionSpecialTypeAdapter implements JsonSerializer<SpecialDef.SpecialModelType>, JsonDeserializer<SpecialDef.SpecialModelType> {

    @Override
    public JsonElement serialize(SpecialDef.SpecialModelType special, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("type", special.getType());
        if (special.getProperties() != null) {
            for (Map.Entry<String, JsonElement> e : special.getProperties().entrySet()) {
                // A stray "type" key among the properties is skipped, so the stored type field
                // always decides the written type.
                if (!"type".equals(e.getKey())) json.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return json;
    }

    @Override
    public SpecialDef.SpecialModelType deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!element.isJsonObject()) {
            throw new JsonParseException("A special model must be an object: " + element);
        }
        // The object is copied before "type" is removed, so the caller's parsed tree keeps its
        // "type".
        JsonObject json = element.getAsJsonObject().deepCopy();
        // A missing type becomes the empty string, and "head" becomes "minecraft:head".
        String type = ItemDefinitionTypeAdapter.qualify(json.has("type") ? json.get("type").getAsString() : null);
        json.remove("type");
        return new SpecialDef.SpecialModelType(type, json);
    }
}
