/*
 * Turns a texture's animation metadata JSON into a BlueprintTexture.MCMeta, first unwrapping an
 * outer "animation" object when one is present. Each known field is copied only if its key exists,
 * so absent keys stay unset. Frames may be plain indices or {index, time} objects.
 */
package io.lumine.mythiccrucible.generation.blockbench;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a texture's animation metadata as Blockbench stores it: either a whole .mcmeta document
 * ({"animation": {...}}) or the animation object itself.
 */
public class MCMetaDeserializer implements JsonDeserializer<BlueprintTexture.MCMeta> {

    @Override
    public BlueprintTexture.MCMeta deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        BlueprintTexture.MCMeta meta = new BlueprintTexture.MCMeta();
        // Null or non-object input gives an empty MCMeta, with every field unset.
        if (json == null || !json.isJsonObject()) return meta;
        JsonObject obj = json.getAsJsonObject();
        if (obj.has("animation") && obj.get("animation").isJsonObject()) {
            obj = obj.getAsJsonObject("animation");
        }
        // A non-numeric value makes getAsInt throw, which fails the whole read instead of skipping
        // the field.
        if (obj.has("frametime")) meta.setFrametime(obj.get("frametime").getAsInt());
        if (obj.has("interpolate")) meta.setInterpolate(obj.get("interpolate").getAsBoolean());
        if (obj.has("width")) meta.setWidth(obj.get("width").getAsInt());
        if (obj.has("height")) meta.setHeight(obj.get("height").getAsInt());
        if (obj.has("frames") && obj.get("frames").isJsonArray()) {
            List<Object> frames = new ArrayList<>();
            for (JsonElement f : obj.getAsJsonArray("frames")) {
                // Numbers become plain frame indices. Null entries and nested arrays match neither
                // branch and are dropped.
                if (f.isJsonPrimitive()) {
                    frames.add(f.getAsInt());
                } else if (f.isJsonObject()) {
                    // {"index": n, "time": t}: a frame shown for its own time.
                    Map<String, Object> frame = new LinkedHashMap<>();
                    JsonObject fo = f.getAsJsonObject();
                    // Missing keys are left out, so {"index": 2} gives a map holding only index.
                    if (fo.has("index")) frame.put("index", fo.get("index").getAsInt());
                    if (fo.has("time")) frame.put("time", fo.get("time").getAsInt());
                    frames.add(frame);
                }
            }
            // An empty array gives an empty list, not null.
            meta.setFrames(frames);
        }
        return meta;
    }
}
