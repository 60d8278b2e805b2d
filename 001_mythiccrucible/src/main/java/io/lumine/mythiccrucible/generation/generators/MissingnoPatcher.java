package io.lumine.mythiccrucible.generation.generators;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lumine.mythiccrucible.generation.GenerationLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Scans a folder recursively for {@code .json} models whose element faces
 * use a missing-texture reference ({@link #MISSING} or {@link #MISSINGNO})
 * and replaces it with a texture reference of the same model, chosen by priority:
 * <ol>
 *   <li>{@code #layer0}</li>
 *   <li>the first defined texture key, excluding {@code particle},
 *       {@code missing} and {@code missingno} (case-insensitive for the latter two)</li>
 *   <li>{@code #particle}</li>
 *   <li>{@code #0}</li>
 * </ol>
 * Models without a usable texture reference are left untouched.
 */
public final class MissingnoPatcher {
    public static final String MISSING = "#missing";
    public static final String MISSINGNO = "#missingno";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Walks the whole {@code modelsRoot} folder, recursively, and patches
     * every {@code .json} file found whose faces still reference {@link #MISSING}
     * or {@link #MISSINGNO} with a texture reference of the same model.
     *
     * @return number of files actually patched (not just scanned)
     */
    public int patch(File modelsRoot) {
        if (modelsRoot == null || !modelsRoot.exists() || !modelsRoot.isDirectory()) return 0;
        int patched = 0;
        // An explicit stack gives a depth-first walk without recursion, so deep folder trees
        // cannot overflow the call stack.
        Deque<File> stack = new ArrayDeque<>();
        stack.push(modelsRoot);
        while (!stack.isEmpty()) {
            File dir = stack.pop();
            File[] children = dir.listFiles();
            // listFiles returns null on an I/O error or an unreadable directory, and such
            // directories are skipped.
            if (children == null) continue;
            for (File child : children) {
                if (child.isDirectory()) {
                    stack.push(child);
                } else if (child.getName().toLowerCase().endsWith(".json")) {
                    if (patchFile(child)) patched++;
                }
            }
        }
        return patched;
    }

    /**
     * Returns {@code true} only if the file actually needed and received
     * a patch - {@code false} covers both "nothing to fix" and "could not
     * determine a fallback", so the caller's count reflects real
     * repairs.
     */
    private boolean patchFile(File file) {
        JsonObject root;
        try (FileReader reader = new FileReader(file)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) return false;
            root = parsed.getAsJsonObject();
        } catch (IOException | RuntimeException ex) {
            return false;
        }

        if (!root.has("elements") || !root.get("elements").isJsonArray()) return false;

        String fallback = pickFallbackTextureRef(root);
        if (fallback == null) return false; // can't determine anything worth using, leave it alone

        boolean dirty = false;
        for (JsonElement element : root.getAsJsonArray("elements")) {
            if (!element.isJsonObject()) continue;
            JsonObject faces = element.getAsJsonObject().getAsJsonObject("faces");
            if (faces == null) continue;
            for (Map.Entry<String, JsonElement> face : faces.entrySet()) {
                if (!face.getValue().isJsonObject()) continue;
                JsonObject faceObj = face.getValue().getAsJsonObject();
                JsonElement texElem = faceObj.get("texture");
                if (texElem == null || !texElem.isJsonPrimitive()) continue;
                String tex = texElem.getAsString();
                // The match is exact and case-sensitive, so "#MISSING" is left alone.
                if (MISSING.equals(tex) || MISSINGNO.equals(tex)) {
                    faceObj.addProperty("texture", fallback);
                    dirty = true;
                }
            }
        }
        // Files with nothing replaced are never rewritten, so their original formatting stays.
        if (!dirty) return false;

        // The rewrite is pretty-printed, so a patched file's formatting may differ from its
        // source.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(GSON.toJson(root));
        } catch (IOException ex) {
            GenerationLog.error("Failed to write patched model " + file.getAbsolutePath(), ex);
            return false;
        }
        return true;
    }

    /**
     * Returns the best same-model texture reference ({@code #key} form)
     * for patching, or {@code null} when the model has no usable texture
     * reference at all (no patch should happen in that case).
     */
    static String pickFallbackTextureRef(JsonObject modelRoot) {
        JsonElement texturesElem = modelRoot.get("textures");
        if (texturesElem == null || !texturesElem.isJsonObject()) {
            return null;
        }
        JsonObject textures = texturesElem.getAsJsonObject();
        if (textures.size() == 0) {
            return null;
        }
        // Priority 1: layer0, only if it already exists as a key
        if (textures.has("layer0")) {
            return "#layer0";
        }
        // Priority 2: the first defined texture key, excluding the particle
        // key and any missing/missingno key (case-insensitive)
        for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
            String key = entry.getKey();
            if (key.equals("particle") || key.equalsIgnoreCase("missingno") || key.equalsIgnoreCase("missing")) {
                continue;
            }
            return "#" + key;
        }
        // Priority 3: particle
        if (textures.has("particle")) {
            return "#particle";
        }
        // Priority 4: positional #0
        if (textures.has("0")) {
            return "#0";
        }
        return null;
    }
}
