/*
 * Serializes and deserializes the node tree of an item model definition. The "type" picks which
 * node class is built, and child nodes, select cases, special models and tints are passed back to
 * the Gson context, so the whole tree recurses through these adapters. On reading, each known node
 * records the property names it handles, and every other property is copied into its extra object.
 * Writing emits the modelled properties first and then adds the extras that do not clash. Unknown
 * node types become RawDefinition copies that are written back exactly as read.
 */
package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.lumine.mythiccrucible.generation.serialization.items.CompositeDef;
import io.lumine.mythiccrucible.generation.serialization.items.ConditionDef;
import io.lumine.mythiccrucible.generation.serialization.items.EmptyDef;
import io.lumine.mythiccrucible.generation.serialization.items.ItemModelDef;
import io.lumine.mythiccrucible.generation.serialization.items.RangedDispatchDef;
import io.lumine.mythiccrucible.generation.serialization.items.SelectDef;
import io.lumine.mythiccrucible.generation.serialization.items.SpecialDef;
import io.lumine.mythiccrucible.generation.serialization.items.tints.ConstantTintEntry;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Writes and reads item model definition nodes by their "type". A node type this plugin does not
 * build (for example "minecraft:bundle/selected_item") is kept as read, and so are properties a
 * known node does not model itself.
 */
public class ItemDefinitionTypeAdapter implements JsonSerializer<ItemDefinition>, JsonDeserializer<ItemDefinition> {
    /**
     * Fully qualified names, because the read type is passed through qualify before the switch
     * compares it with these.
     */
    private static final String MODEL = "minecraft:model";
    private static final String CONDITION = "minecraft:condition";
    private static final String SELECT = "minecraft:select";
    private static final String RANGE_DISPATCH = "minecraft:range_dispatch";
    private static final String COMPOSITE = "minecraft:composite";
    private static final String SPECIAL = "minecraft:special";
    private static final String EMPTY = "minecraft:empty";

    /** Colour of the filler tints written for unused indexes below a used one. */
    private static final int WHITE = 16777215;

    @Override
    public JsonElement serialize(ItemDefinition def, Type typeOfSrc, JsonSerializationContext context) {
        // Unknown node types are written back from their stored copy, and extras do not apply to
        // them.
        if (def instanceof RawDefinition raw) {
            return raw.json.deepCopy();
        }
        JsonObject json = new JsonObject();
        // "type" is always the first property of a written node.
        json.addProperty("type", def.getType());
        if (def instanceof ItemModelDef model) {
            json.addProperty("model", model.getModel());
            // A model without tints writes no "tints" key at all, rather than an empty array.
            if (!model.getTints().isEmpty()) {
                json.add("tints", serializeTints(model.getTints(), context));
            }
        } else if (def instanceof ConditionDef condition) {
            json.addProperty("property", condition.getProperty());
            json.add("on_true", node(condition.getOn_true(), context));
            json.add("on_false", node(condition.getOn_false(), context));
        } else if (def instanceof SelectDef select) {
            json.addProperty("property", select.getProperty());
            JsonArray cases = new JsonArray();
            for (SelectDef.SelectItem item : select.getCases()) {
                cases.add(context.serialize(item, SelectDef.SelectItem.class));
            }
            json.add("cases", cases);
            // The fallback is optional and is omitted when null; the same holds for the range
            // dispatch fallback.
            if (select.getFallback() != null) json.add("fallback", node(select.getFallback(), context));
        } else if (def instanceof RangedDispatchDef ranged) {
            json.addProperty("property", ranged.getProperty());
            // A scale of 1.0 is omitted because the reader uses 1.0 when "scale" is missing, so
            // the value survives a round trip.
            if (ranged.getScale() != 1.0D) json.addProperty("scale", ranged.getScale());
            JsonArray entries = new JsonArray();
            for (RangedDispatchDef.RangedDispatchEntry entry : ranged.getEntries()) {
                JsonObject e = new JsonObject();
                e.addProperty("threshold", entry.threshold());
                e.add("model", node(entry.model(), context));
                entries.add(e);
            }
            json.add("entries", entries);
            if (ranged.getFallback() != null) json.add("fallback", node(ranged.getFallback(), context));
        } else if (def instanceof CompositeDef composite) {
            JsonArray models = new JsonArray();
            for (ItemDefinition m : composite.getModels()) models.add(node(m, context));
            json.add("models", models);
        } else if (def instanceof SpecialDef special) {
            json.addProperty("base", special.getBase());
            json.add("model", context.serialize(special.getModel(), SpecialDef.SpecialModelType.class));
        }
        // Extras are only added for keys that were not already written, so modelled fields always
        // take precedence over a clashing extra.
        if (def.getExtra() != null) {
            for (Map.Entry<String, JsonElement> e : def.getExtra().entrySet()) {
                if (!json.has(e.getKey())) json.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return json;
    }

    /**
     * The value is serialized with the declared type ItemDefinition, so Gson uses the adapter
     * registered for that type rather than one for the node's concrete class.
     */
    private static JsonElement node(ItemDefinition def, JsonSerializationContext context) {
        return context.serialize(def, ItemDefinition.class);
    }

    /**
     * The list position is the tint index, so tints are ordered by index and gaps are filled with
     * white.
     */
    private static JsonArray serializeTints(List<ItemModelDef.TintEntry> tints, JsonSerializationContext context) {
        // A later tint with the same index replaces an earlier one. Null tints and tints with a
        // negative index are dropped.
        TreeMap<Integer, ItemModelDef.TintEntry> byIndex = new TreeMap<>();
        for (ItemModelDef.TintEntry t : tints) {
            if (t != null && t.getIndex() >= 0) byIndex.put(t.getIndex(), t);
        }
        JsonArray array = new JsonArray();
        // If every tint was dropped, an empty "tints" array is still written.
        if (byIndex.isEmpty()) return array;
        // For example, tints at indexes 0 and 2 give three entries, and index 1 is filled with a
        // constant white tint.
        for (int i = 0; i <= byIndex.lastKey(); i++) {
            ItemModelDef.TintEntry t = byIndex.get(i);
            if (t == null) t = new ConstantTintEntry(i, WHITE);
            array.add(context.serialize(t, ItemModelDef.TintEntry.class));
        }
        return array;
    }

    @Override
    public ItemDefinition deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing or JSON null node reads as null, so an absent child stays null.
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonObject()) {
            throw new JsonParseException("An item model definition must be an object: " + element);
        }
        JsonObject json = element.getAsJsonObject();
        String type = qualify(json.has("type") ? json.get("type").getAsString() : null);
        ItemDefinition def;
        Set<String> known;
        switch (type) {
            case MODEL -> {
                // A written reference without namespace means the game's own.
                String ref = string(json, "model");
                // For example, "item/stick" is stored as "minecraft:item/stick", while
                // "custom:thing" and a missing model stay unchanged.
                ItemModelDef model = new ItemModelDef(ref == null || ref.contains(":") ? ref : "minecraft:" + ref, null);
                if (json.has("tints")) {
                    JsonArray tints = json.getAsJsonArray("tints");
                    for (int i = 0; i < tints.size(); i++) {
                        // The tint adapter gives every entry index 0, so the array position is set
                        // here as the index; this is the inverse of the gap filling in
                        // serializeTints.
                        ItemModelDef.TintEntry tint = context.deserialize(tints.get(i), ItemModelDef.TintEntry.class);
                        tint.setIndex(i);
                        model.addTint(tint);
                    }
                }
                def = model;
                // Each case lists the keys its node class models, and every other key of the
                // object is kept in extra by the loop after the switch.
                known = Set.of("type", "model", "tints");
            }
            case CONDITION -> {
                def = new ConditionDef(string(json, "property"), child(json, "on_true", context), child(json, "on_false", context));
                known = Set.of("type", "property", "on_true", "on_false");
            }
            case SELECT -> {
                SelectDef select = new SelectDef(string(json, "property"));
                if (json.has("cases")) {
                    for (JsonElement c : json.getAsJsonArray("cases")) {
                        select.getCases().add(context.deserialize(c, SelectDef.SelectItem.class));
                    }
                }
                select.setFallback(child(json, "fallback", context));
                def = select;
                known = Set.of("type", "property", "cases", "fallback");
            }
            case RANGE_DISPATCH -> {
                // A missing scale defaults to 1.0, which matches the writer leaving out a scale of
                // 1.0.
                double scale = json.has("scale") ? json.get("scale").getAsDouble() : 1.0D;
                RangedDispatchDef ranged = new RangedDispatchDef(child(json, "fallback", context), string(json, "property"), scale);
                if (json.has("entries")) {
                    for (JsonElement e : json.getAsJsonArray("entries")) {
                        JsonObject entry = e.getAsJsonObject();
                        // Each entry needs to be an object; an entry without "threshold" gets
                        // threshold 0.
                        ranged.addEntry(child(entry, "model", context), entry.has("threshold") ? entry.get("threshold").getAsDouble() : 0D);
                    }
                }
                def = ranged;
                known = Set.of("type", "property", "scale", "entries", "fallback");
            }
            case COMPOSITE -> {
                CompositeDef composite = new CompositeDef();
                if (json.has("models")) {
                    for (JsonElement m : json.getAsJsonArray("models")) {
                        composite.addModel(context.deserialize(m, ItemDefinition.class));
                    }
                }
                def = composite;
                known = Set.of("type", "models");
            }
            case SPECIAL -> {
                SpecialDef.SpecialModelType special = json.has("model")
                        ? context.deserialize(json.get("model"), SpecialDef.SpecialModelType.class) : null;
                def = new SpecialDef(string(json, "base"), special);
                known = Set.of("type", "base", "model");
            }
            case EMPTY -> {
                // The shared empty instance is returned directly, so an empty node never keeps
                // extra properties.
                return EmptyDef.INSTANCE;
            }
            default -> {
                // An unknown type keeps the whole object as read, so it needs no extra.
                return new RawDefinition(type, json);
            }
        }
        // extra stays null when every key is known, so the writer has nothing to add.
        JsonObject extra = null;
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (known.contains(e.getKey())) continue;
            if (extra == null) extra = new JsonObject();
            extra.add(e.getKey(), e.getValue().deepCopy());
        }
        def.setExtra(extra);
        return def;
    }

    private static ItemDefinition child(JsonObject json, String key, JsonDeserializationContext context) {
        // A missing key gives a null child; a present value is read through the context as a full
        // node.
        return json.has(key) ? context.deserialize(json.get(key), ItemDefinition.class) : null;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /**
     * Types may be written without namespace; "model" means "minecraft:model".
     */
    static String qualify(String type) {
        // A null type becomes the empty string, which matches no known case and so reads as a
        // RawDefinition. Namespaced types such as "custom:x" pass through unchanged.
        if (type == null) return "";
        return type.contains(":") ? type : "minecraft:" + type;
    }

    /**
     * A node of a type this plugin does not build, kept as read.
     */
    static final class RawDefinition extends ItemDefinition {
        private final String type;
        private final JsonObject json;

        RawDefinition(String type, JsonObject json) {
            this.type = type;
            // The object is copied so that later changes to the parsed tree do not reach the
            // stored node.
            this.json = json.deepCopy();
        }

        @Override
        public String getType() {
            return type;
        }
    }
}
