/*
 * Maps the tint entries of an item model to JSON objects by their "type" and back. Known kinds are
 * rebuilt as their own classes, each with its one setting. Any other kind is held as a
 * RawTintEntry copy and written back as it was read. The node adapter calls this for each element
 * of a "tints" array, and then sets the index from the element's position.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;
import io.lumine.mythiccrucible.generation.serialization.items.tints.ConstantTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.CustomModelDataTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.DyeTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.FireworkTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.GrassTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.MapColorTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.PotionTintEntry;
import io.lumine.mythiccrucible.generation.serialization.items.tints.TeamTintEntry;

import java.lang.reflect.Type;

/**
 * Writes and reads one entry of a model's "tints" list. The tint index is the entry's position in
 * that list, so it is not part of the entry: a read entry gets index 0 and the model sets it.
 */
public class ItemDefinitionTintTypeAdapter implements JsonSerializer<ItemModelDef.TintEntry>, JsonDeserializer<ItemModelDef.TintEntry> {

    @Override
    public JsonElement serialize(ItemModelDef.TintEntry tint, Type typeOfSrc, JsonSerializationContext context) {
        // A raw entry is returned as a copy of the stored object, so later edits to the output
        // tree cannot change it.
        if (tint instanceof RawTintEntry raw) {
            return raw.json.deepCopy();
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", tint.getType());
        // Each known kind writes only the one property it models, beside the type; the index is
        // never written.
        if (tint instanceof ConstantTintEntry c) {
            json.addProperty("value", c.getValue());
        } else if (tint instanceof GrassTintEntry g) {
            json.addProperty("temperature", g.getTemperature());
            json.addProperty("downfall", g.getDownfall());
        } else if (tint instanceof DyeTintEntry t) {
            json.addProperty("default", t.getDefaultColor());
        } else if (tint instanceof FireworkTintEntry t) {
            json.addProperty("default", t.getDefaultColor());
        } else if (tint instanceof MapColorTintEntry t) {
            json.addProperty("default", t.getDefaultColor());
        } else if (tint instanceof PotionTintEntry t) {
            json.addProperty("default", t.getDefaultColor());
        } else if (tint instanceof TeamTintEntry t) {
            json.addProperty("default", t.getDefaultColor());
        } else if (tint instanceof CustomModelDataTintEntry t) {
            json.addProperty("default", t.getDefaultColor());
        }
        return json;
    }

    @Override
    public ItemModelDef.TintEntry deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!element.isJsonObject()) {
            throw new JsonParseException("A tint must be an object: " + element);
        }
        JsonObject json = element.getAsJsonObject();
        String type = ItemDefinitionTypeAdapter.qualify(json.has("type") ? json.get("type").getAsString() : null);
        // "default" is read once for all kinds that use it, and a missing one gives -1.
        int def = json.has("default") ? json.get("default").getAsInt() : -1;
        // The type is qualified first, so "dye" and "minecraft:dye" reach the same case. Every
        // built entry gets index 0 as a placeholder.
        return switch (type) {
            // A constant tint without "value" gets -1.
            case ConstantTintEntry.TYPE -> new ConstantTintEntry(0, json.has("value") ? json.get("value").getAsInt() : -1);
            case DyeTintEntry.TYPE -> new DyeTintEntry(0, def);
            case FireworkTintEntry.TYPE -> new FireworkTintEntry(0, def);
            case MapColorTintEntry.TYPE -> new MapColorTintEntry(0, def);
            case PotionTintEntry.TYPE -> new PotionTintEntry(0, def);
            case TeamTintEntry.TYPE -> new TeamTintEntry(0, def);
            // A missing temperature or downfall is read as 0.
            case GrassTintEntry.TYPE -> GrassTintEntry.of(0,
                    json.has("temperature") ? json.get("temperature").getAsFloat() : 0f,
                    json.has("downfall") ? json.get("downfall").getAsFloat() : 0f);
            // A custom model data tint with its own colour index is kept whole.
            case CustomModelDataTintEntry.TYPE -> json.has("index") && json.get("index").getAsInt() != 0
                    ? new RawTintEntry(type, json)
                    : new CustomModelDataTintEntry(0, def);
            // Any other type is kept as raw JSON, including an entry with no type, which qualifies
            // to the empty string.
            default -> new RawTintEntry(type, json);
        };
    }

    /**
     * A tint of a kind this plugin does not build, kept as read.
     */
    static final class RawTintEntry extends ItemModelDef.TintEntry {
        private final String type;
        private final JsonObject json;

        RawTintEntry(String type, JsonObject json) {
            // The index starts at 0 like every read entry, and is later set to the list position
            // by the model reader.
            super(0);
            this.type = type;
            // The object is copied so that later changes to the parsed tree do not reach the
            // stored entry.
            this.json = json.deepCopy();
        }

        @Override
        public String getType() {
            return type;
        }
    }
}
