/*
 * Builds a model from a factory and fills it in a fixed order: header and UV resolution, textures,
 * elements, the outliner tree, then display. Textures are read first because they produce the
 * uuid-to-index map that face references are resolved through. Elements and outliner children
 * share the same uuid conversion, so their references match. A root that is not an object throws
 * JsonParseException. Most missing or mistyped keys fall back to defaults, and optional sections
 * that are absent are skipped.
 */
package io.lumine.mythiccrucible.generation.blockbench;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.lumine.mythiccrucible.generation.PackGenerationManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Reads a Blockbench project (.bbmodel) into a {@link BlockbenchModel}: name and parent, the UV
 * resolution, cubes (and null objects) with their faces, the outliner's bone tree, the embedded
 * textures with their animation settings, and the display transforms.
 *
 * @param <T> the model type the factory makes
 */
public class BlockbenchDeserializer<T extends BlockbenchModel> implements JsonDeserializer<T> {
    /**
     * A plain Gson instance with no custom adapters, used only for the display block, which maps
     * onto BlockbenchModel.Display by field name.
     */
    private static final Gson PLAIN = new Gson();
    /**
     * Only these six face keys are read; any other key under "faces" is ignored.
     */
    private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};

    private final Supplier<T> factory;
    /**
     * When set, unexported cubes are skipped, and an unexported group drops its whole subtree.
     */
    private final boolean exportedOnly;

    /**
     * @param factory      makes the empty model to fill
     * @param exportedOnly leave out cubes and bones whose "export" box is unticked in Blockbench
     */
    public BlockbenchDeserializer(Supplier<T> factory, boolean exportedOnly) {
        this.factory = factory;
        this.exportedOnly = exportedOnly;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            throw new JsonParseException("A Blockbench model must be a JSON object");
        }
        JsonObject root = json.getAsJsonObject();
        T model = factory.get();

        model.name = string(root, "name", null);
        model.parent = string(root, "parent", null);
        // Only assigned when present, so otherwise the factory model's own value stays.
        if (root.has("front_gui_light")) model.front_gui_light = root.get("front_gui_light").getAsBoolean();

        // Reset to 16×16 first, so a factory default never survives. Each side then falls back to
        // 16 on its own when the project omits it.
        model.resolution[0] = 16;
        model.resolution[1] = 16;
        if (root.has("resolution") && root.get("resolution").isJsonObject()) {
            JsonObject res = root.getAsJsonObject("resolution");
            model.resolution[0] = integer(res, "width", 16);
            model.resolution[1] = integer(res, "height", 16);
        }

        // The resolution must already be read here, because textures use it as their default UV
        // size. The returned map must exist before readElements, which resolves uuid texture
        // references through it.
        Map<String, Integer> textureIndexByUuid = readTextures(root, model);
        readElements(root, model, textureIndexByUuid);
        readOutliner(root, model);

        if (root.has("display") && root.get("display").isJsonObject()) {
            model.display = PLAIN.fromJson(root.get("display"), BlockbenchModel.Display.class);
        }
        return model;
    }

    private Map<String, Integer> readTextures(JsonObject root, BlockbenchModel model) {
        Map<String, Integer> byUuid = new HashMap<>();
        if (!root.has("textures") || !root.get("textures").isJsonArray()) return byUuid;
        JsonArray textures = root.getAsJsonArray("textures");
        for (int i = 0; i < textures.size(); i++) {
            // Assumes each texture entry is an object; getAsJsonObject throws for any other kind
            // of entry.
            JsonObject t = textures.get(i).getAsJsonObject();
            BlockbenchModel.Texture texture = new BlockbenchModel.Texture();
            // Without a name the fourth texture is called "texture_3"; a name such as "Ruby
            // Sword.PNG" becomes "ruby_sword".
            texture.name = resourceName(string(t, "name", "texture_" + i));
            texture.folder = string(t, "folder", "");
            String namespace = string(t, "namespace", "");
            // An embedded texture without a namespace is this plugin's to export.
            texture.namespace = namespace.isEmpty() ? PackGenerationManager.getDefaultNamespace() : namespace;
            texture.id = string(t, "id", String.valueOf(i));
            // Text that is not a UUID still gets a fixed name-based UUID from uuid().
            texture.uuid = uuid(string(t, "uuid", null));
            texture.frame_time = integer(t, "frame_time", 1);
            texture.frame_interpolate = t.has("frame_interpolate") && t.get("frame_interpolate").getAsBoolean();
            texture.frame_order = frameOrder(t);
            texture.uvWidth = integer(t, "uv_width", model.resolution[0]);
            texture.uvHeight = integer(t, "uv_height", model.resolution[1]);
            // A data URL keeps only its payload after the first comma:
            // "data:image/png;base64,AAAA" becomes "AAAA".
            texture.source = stripDataUrl(string(t, "source", null));
            // "mcmeta" wins over "raw_mcmeta". A string is stored as it is; an object or array is
            // stored as its JSON text.
            JsonElement meta = t.has("mcmeta") ? t.get("mcmeta") : (t.has("raw_mcmeta") ? t.get("raw_mcmeta") : null);
            if (meta != null && !meta.isJsonNull()) {
                texture.raw_mcmeta = meta.isJsonPrimitive() ? meta.getAsString() : meta.toString();
            }
            // Faces refer to textures by their position in this list.
            model.textures.put(i, texture);
            // A texture without a uuid can only be referenced from a face by its number.
            if (texture.uuid != null) byUuid.put(texture.uuid.toString(), i);
        }
        return byUuid;
    }

    private void readElements(JsonObject root, BlockbenchModel model, Map<String, Integer> textureIndexByUuid) {
        if (!root.has("elements") || !root.get("elements").isJsonArray()) return;
        for (JsonElement e : root.getAsJsonArray("elements")) {
            JsonObject el = e.getAsJsonObject();
            // A missing "export" key counts as exported.
            boolean export = !el.has("export") || el.get("export").getAsBoolean();
            if (exportedOnly && !export) continue;
            String type = string(el, "type", "cube");
            BlockbenchModel.Element element;
            if ("cube".equals(type)) {
                BlockbenchModel.Cube cube = new BlockbenchModel.Cube();
                floats(el, "from", cube.from);
                floats(el, "to", cube.to);
                floats(el, "rotation", cube.rotation);
                floats(el, "origin", cube.origin);
                // Without "inflate" the cube is not grown.
                cube.inflate = el.has("inflate") ? el.get("inflate").getAsFloat() : 0f;
                if (el.has("faces") && el.get("faces").isJsonObject()) {
                    JsonObject faces = el.getAsJsonObject("faces");
                    for (String dir : FACES) {
                        if (!faces.has(dir) || !faces.get(dir).isJsonObject()) continue;
                        cube.faces.put(dir, face(faces.getAsJsonObject(dir), textureIndexByUuid));
                    }
                }
                element = cube;
            } else if ("null_object".equals(type)) {
                BlockbenchModel.NullObject nullObject = new BlockbenchModel.NullObject();
                floats(el, "position", nullObject.position);
                element = nullObject;
            } else {
                // Unknown element types are still stored, but carry only name, uuid and export.
                element = new BlockbenchModel.Element();
            }
            element.name = string(el, "name", type);
            element.uuid = uuid(string(el, "uuid", null));
            // Gives a unique key in the elements map. No outliner entry can refer to this random
            // uuid.
            if (element.uuid == null) element.uuid = UUID.randomUUID();
            element.export = export;
            // A later element with the same uuid replaces the earlier one.
            model.elements.put(element.uuid, element);
        }
    }

    private static BlockbenchModel.Cube.Face face(JsonObject f, Map<String, Integer> textureIndexByUuid) {
        BlockbenchModel.Cube.Face face = new BlockbenchModel.Cube.Face();
        floats(f, "uv", face.getUv());
        face.setRotation(integer(f, "rotation", 0));
        // -1 stands for "no texture", also used when a uuid reference matches no texture.
        int texture = -1;
        if (f.has("texture") && !f.get("texture").isJsonNull()) {
            JsonElement t = f.get("texture");
            // A JSON number is taken as the texture's position. A string is looked up as a uuid,
            // so the string "0" yields -1 unless some texture has that uuid.
            if (t.isJsonPrimitive() && t.getAsJsonPrimitive().isNumber()) {
                texture = t.getAsInt();
            } else if (t.isJsonPrimitive()) {
                texture = textureIndexByUuid.getOrDefault(t.getAsString(), -1);
            }
        }
        face.setTexture(texture);
        // "tint" wins over "tintindex"; any negative value is stored as null, meaning no tint.
        int tint = f.has("tint") ? f.get("tint").getAsInt() : integer(f, "tintindex", -1);
        face.setTintindex(tint >= 0 ? tint : null);
        return face;
    }

    private void readOutliner(JsonObject root, BlockbenchModel model) {
        if (!root.has("outliner") || !root.get("outliner").isJsonArray()) return;
        for (JsonElement node : root.getAsJsonArray("outliner")) {
            if (!node.isJsonObject()) continue;
            BlockbenchModel.Bone bone = bone(node.getAsJsonObject(), model);
            // Only top-level groups go into the tree; a later group with the same name replaces
            // the earlier one.
            if (bone != null) model.boneTree.put(bone.name, bone);
        }
    }

    /**
     * A group of the outliner, with its cubes and sub-groups. Every bone is also listed in the
     * model's flat bone map by name, so a bone can be hidden or shown by name at any depth.
     */
    private BlockbenchModel.Bone bone(JsonObject group, BlockbenchModel model) {
        boolean export = !group.has("export") || group.get("export").getAsBoolean();
        // Returning null here drops the group together with all its children.
        if (exportedOnly && !export) return null;
        BlockbenchModel.Bone bone = new BlockbenchModel.Bone();
        bone.name = string(group, "name", "bone");
        bone.uuid = uuid(string(group, "uuid", null));
        bone.export = export;
        if (group.has("children") && group.get("children").isJsonArray()) {
            for (JsonElement child : group.getAsJsonArray("children")) {
                if (child.isJsonPrimitive()) {
                    // Passed through uuid() like element uuids, so a non-UUID id in the elements
                    // and in the outliner maps to the same UUID.
                    UUID id = uuid(child.getAsString());
                    if (id != null) bone.element.add(id);
                } else if (child.isJsonObject()) {
                    BlockbenchModel.Bone sub = bone(child.getAsJsonObject(), model);
                    if (sub != null) bone.childBone.put(sub.name, sub);
                }
            }
        }
        // Added after its children, so sub-bones enter the flat map before their parent, and a
        // duplicate name anywhere keeps only the last bone.
        model.bones.put(bone.name, bone);
        return bone;
    }

    private static int[] frameOrder(JsonObject t) {
        if (!t.has("frame_order")) return null;
        JsonElement order = t.get("frame_order");
        // An array such as [0,1,2] turns into "0 1 2" once brackets and commas become spaces; a
        // string form is used directly.
        String text = order.isJsonArray() ? order.toString().replaceAll("[\\[\\],]", " ") : order.getAsString();
        text = text.trim();
        if (text.isEmpty()) return null;
        String[] parts = text.split("\\s+");
        int[] frames = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                frames[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ex) {
                // One bad entry drops the whole frame order instead of leaving a gap.
                return null;
            }
        }
        return frames;
    }

    /**
     * A file name turned into a resource path part: no ".png", lower case, spaces as '_'.
     */
    private static String resourceName(String name) {
        String n = name;
        // "Gem Shard.png" becomes "gem_shard".
        if (n.toLowerCase(Locale.ROOT).endsWith(".png")) n = n.substring(0, n.length() - 4);
        return n.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static String stripDataUrl(String source) {
        if (source == null) return null;
        int comma = source.indexOf(',');
        // Only a value starting with "data:" that also contains a comma is cut; anything else is
        // returned unchanged.
        return source.startsWith("data:") && comma >= 0 ? source.substring(comma + 1) : source;
    }

    private static void floats(JsonObject obj, String key, float[] into) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return;
        JsonArray a = obj.getAsJsonArray(key);
        // Copies up to the shorter of the two lengths; slots with no array value keep their
        // defaults.
        for (int i = 0; i < into.length && i < a.size(); i++) into[i] = a.get(i).getAsFloat();
    }

    private static String string(JsonObject obj, String key, String def) {
        // Objects, arrays and JSON null give the default; numbers and booleans come back as their
        // text.
        return obj.has(key) && obj.get(key).isJsonPrimitive() ? obj.get(key).getAsString() : def;
    }

    private static int integer(JsonObject obj, String key, int def) {
        try {
            // Values are rounded, so 15.6 reads as 16; a non-numeric string falls back to the
            // default.
            return obj.has(key) && obj.get(key).isJsonPrimitive() ? Math.round(obj.get(key).getAsFloat()) : def;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static UUID uuid(String value) {
        if (value == null) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            // A name-based UUID, so the same text always gives the same UUID.
            return UUID.nameUUIDFromBytes(value.getBytes());
        }
    }
}
