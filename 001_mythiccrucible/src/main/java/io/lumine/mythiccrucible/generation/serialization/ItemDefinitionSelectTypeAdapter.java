/*
 * Converts one case of a select node between its JSON object and a SelectItem. The "when" value is
 * kept as raw JSON of any shape, while the case's model is passed to the Gson context as an
 * ItemDefinition, so nested nodes go through the node adapter and can recurse to any depth.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.lumine.mythiccrucible.generation.serialization.items.SelectDef;

import java.lang.reflect.Type;

/**
 * One case of a select model: {"when": value or [values], "model": node}.
 */
public class ItemDefinitionSelectTypeAdapter implements JsonSerializer<SelectDef.SelectItem>, JsonDeserializer<SelectDef.SelectItem> {

    @Override
    public JsonElement serialize(SelectDef.SelectItem item, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // The when value is deep-copied so the written tree shares no JSON nodes with the item; a
        // null when is stored as a JSON null.
        json.add("when", item.getWhen() == null ? null : item.getWhen().deepCopy());
        json.add("model", context.serialize(item.getModel(), ItemDefinition.class));
        return json;
    }

    @Override
    public SelectDef.SelectItem deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!element.isJsonObject()) {
            throw new JsonParseException("A select case must be an object: " + element);
        }
        JsonObject json = element.getAsJsonObject();
        // A case without "model" gets a null model, and one without "when" a null when, instead of
        // failing.
        ItemDefinition model = json.has("model") ? context.deserialize(json.get("model"), ItemDefinition.class) : null;
        return new SelectDef.SelectItem(json.has("when") ? json.get("when").deepCopy() : null, model);
    }
}
