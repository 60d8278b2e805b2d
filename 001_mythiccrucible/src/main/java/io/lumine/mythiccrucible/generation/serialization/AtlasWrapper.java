package io.lumine.mythiccrucible.generation.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A texture atlas file (assets/minecraft/atlases/*.json): the list of sources whose textures are
 * stitched into that atlas. Atlas files of all packs add up, so a pack only lists its own.
 */
public class AtlasWrapper {
    private List<Source> sources = new ArrayList<>();

    public List<Source> getSources() {
        if (sources == null) sources = new ArrayList<>();
        return sources;
    }

    /**
     * One atlas source; {@link Directory} and {@link Single} are built here, any other kind read
     * from a file is kept as {@link Other}.
     */
    public abstract static class Source {
        public abstract String getType();
    }

    /**
     * Every texture under textures/&lt;source&gt;/ of every namespace, named with the prefix.
     */
    public static class Directory extends Source {
        public String source;
        public String prefix;

        public Directory(String source) {
            this(source, source + "/");
        }

        public Directory(String source, String prefix) {
            this.source = source;
            this.prefix = prefix;
        }

        @Override
        public String getType() {
            return "minecraft:directory";
        }
    }

    /**
     * One texture, by resource location ("ns:path" without ".png").
     */
    public static class Single extends Source {
        public String resource;
        public String sprite;

        public Single(String resource) {
            this.resource = resource;
        }

        @Override
        public String getType() {
            return "minecraft:single";
        }
    }

    /**
     * A source kind not built here (filter, unstitch, paletted_permutations...), kept as read.
     */
    public static class Other extends Source {
        private final String type;
        private final JsonObject json;

        public Other(String type, JsonObject json) {
            this.type = type;
            this.json = json;
        }

        @Override
        public String getType() {
            return type;
        }
    }

    /**
     * Reads and writes sources by their "type".
     */
    public static class SourceDeserializer implements JsonDeserializer<Source>, JsonSerializer<Source> {
        @Override
        public Source deserialize(JsonElement element, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (!element.isJsonObject()) {
                throw new JsonParseException("An atlas source must be an object: " + element);
            }
            JsonObject json = element.getAsJsonObject();
            String type = json.has("type") ? json.get("type").getAsString() : "";
            if (!type.contains(":")) type = "minecraft:" + type;
            switch (type) {
                case "minecraft:directory": {
                    String source = string(json, "source");
                    String prefix = json.has("prefix") ? string(json, "prefix") : source + "/";
                    return new Directory(source, prefix);
                }
                case "minecraft:single": {
                    Single single = new Single(string(json, "resource"));
                    single.sprite = string(json, "sprite");
                    return single;
                }
                default:
                    return new Other(type, json.deepCopy());
            }
        }

        @Override
        public JsonElement serialize(Source src, Type typeOfSrc, JsonSerializationContext context) {
            if (src instanceof Other other) {
                return other.json.deepCopy();
            }
            JsonObject json = new JsonObject();
            // Written without namespace, which every version that reads atlas files accepts.
            json.addProperty("type", src.getType().substring("minecraft:".length()));
            if (src instanceof Directory dir) {
                json.addProperty("source", dir.source);
                json.addProperty("prefix", dir.prefix);
            } else if (src instanceof Single single) {
                json.addProperty("resource", single.resource);
                if (single.sprite != null) json.addProperty("sprite", single.sprite);
            }
            return json;
        }

        private static String string(JsonObject json, String key) {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
        }
    }
}
