package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.core.utils.MythicGson;
import io.lumine.mythiccrucible.generation.serialization.ItemModelWrapper;
import io.lumine.mythiccrucible.items.CrucibleItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

@Data
public class ItemModelConfig {
    /**
     * For these materials loadTextures bumps texturesAssigned before any texture is added, so the
     * first unnamed texture gets key layer1 instead of layer0.
     */
    private static final Collection<Material> MULTI_LAYER_ITEMS = Sets.newHashSet(
            Material.POTION,
            Material.SPLASH_POTION,
            Material.LINGERING_POTION
    );

    private MythicConfig config;
    private Material material;
    private File modelsFolder;
    private File fileIn;
    private File fileOut;
    private NamespacedKey namespacedKey;
    private String directory;
    private String originalPath;
    private String path;
    private String filePathIn;
    private String filePathOut;

    private Map<String, Object> predicate = Maps.newHashMap();
    private boolean bbModel = false;
    /**
     * Keyed by texture slot (such as layer0 or all); a later put for the same key replaces the
     * earlier entry.
     */
    private Map<String, ItemTextureConfig> textures = Maps.newHashMap();
    /**
     * Texture slot to texture reference as read from an existing JSON model; stays empty when the
     * input is a .bbmodel or no input file exists.
     */
    private Map<String, String> foundTextures = Maps.newHashMap();
    private Collection<String> hiddenElements = Lists.newArrayList();
    private Collection<String> shownElements = Lists.newArrayList();
    /**
     * Next index for generated layerN keys, advanced by loadTextures for multi-layer materials and
     * by getTextureInfo.
     */
    private int texturesAssigned = 0;

    /**
     * Takes the pack, material and custom model data from the item's Mythic item.
     */
    public ItemModelConfig(CrucibleItem item, MythicConfig config, String input) {
        this(item.getMythicItem().getPack(), item.getMythicItem().getMaterial(), item.getMythicItem().getCustomModelData(), config, input);
    }

    /**
     * With no config, only the model file or the path itself can supply textures.
     */
    public ItemModelConfig(Pack pack, Material material, String input) {
        this(pack, material, 0, null, input);
    }

    public ItemModelConfig(Pack pack, Material material, int customModelData, MythicConfig config, String input) {
        // A null input leaves every path and file field, and the namespaced key, null.
        if (input == null) return;

        this.material = material;
        String sanitizedInput = sanitizeResourcePath(input);
        // The sanitized copy keeps '/' for resource paths; this copy uses the platform separator
        // for building File paths.
        String normalizedInput = sanitizedInput.replace('/', File.separatorChar);

        this.originalPath = input;
        this.filePathIn = normalizedInput + ".json";

        // Obfuscate
        if (PackGenerationManager.isObfuscatingFileNames()) {
            // The random name replaces the configured path, so the directory derived below becomes
            // just "item".
            UUID uuid = UUID.randomUUID();
            this.path = "item/" + uuid.toString();
            this.filePathOut = "item" + File.separator + uuid.toString() + ".json";
        } else {
            this.path = sanitizedInput;
            this.filePathOut = normalizedInput + ".json";
        }

        int lastIndex = this.path.lastIndexOf('/');
        if (lastIndex >= 0) this.directory = this.path.substring(0, lastIndex);
        else this.directory = "";
        this.modelsFolder = new File(pack.getPackFolder("Assets"), "models");

        this.fileIn = new File(this.modelsFolder, this.filePathIn);
        this.fileOut = new File(this.modelsFolder, this.filePathOut);

        // Prefer a JSON model, fall back to a .bbmodel of the same name, and clear both fields if
        // neither exists.
        if (!this.fileIn.exists()) {
            this.filePathIn = normalizedInput + ".bbmodel";
            this.fileIn = new File(this.modelsFolder, this.filePathIn);
        }
        if (!this.fileIn.exists()) {
            this.filePathIn = null;
            this.fileIn = null;
        }

        this.bbModel = this.filePathIn != null && this.filePathIn.endsWith(".bbmodel");

        // With no source file or a .bbmodel there is no JSON texture map to read, so only
        // configured or path-based textures apply.
        if (this.filePathIn == null || this.bbModel) {
            loadTextures(material, pack, config, sanitizedInput);
        } else {
            Gson gson = MythicGson.get();
            try (Reader reader = new BufferedReader(new FileReader(this.fileIn), 65536)) {
                ItemModelWrapper itemModelWrapper = gson.fromJson(reader, ItemModelWrapper.class);
                // Slots from the model file are kept so loadTextures re-registers them as
                // ItemTextureConfig entries.
                if (itemModelWrapper != null && itemModelWrapper.getTextures() != null) this.foundTextures.putAll(itemModelWrapper.getTextures());
            } catch (IOException | JsonParseException e) {
                // A read or parse failure is logged and texture loading still goes ahead with
                // whatever was found.
                GenerationLog.error("Failed to read model file " + this.fileIn.getAbsolutePath(), e);
            }

            loadTextures(material, pack, config, sanitizedInput);
        }

        // The namespaced key names the item definition, which is written under the configured
        // (not the obfuscated) path; it is that path without its "item/" prefix, so "item/sword"
        // gives key "sword".
        String finalKey = sanitizedInput;
        if (finalKey.startsWith("item/")) finalKey = finalKey.substring(5);
        this.namespacedKey = new NamespacedKey(PackGenerationManager.getDefaultNamespace(), finalKey);
    }

    /**
     * Fills textures from foundTextures first, then from the config's Textures list, else its
     * single Texture entry, else the model path itself when the file gave no textures. Config
     * entries are added after file entries, so a config texture with the same slot key replaces
     * the file's one.
     */
    private void loadTextures(Material material, Pack pack, MythicConfig config, String sanitizedInput) {
        if (material != null && MULTI_LAYER_ITEMS.contains(material)) {
            this.texturesAssigned++;
        }

        for (Map.Entry<String, String> entry : getFoundTextures().entrySet()) {
            String key = entry.getKey();
            String texture = entry.getValue();
            addTextureSection(pack, key, texture);
        }

        // Config textures are read only when a config exists and either a source model file was
        // found or the config reports a section at its root; otherwise only the path fallback
        // below can apply.
        if (config != null && (getFileIn() != null || config == null || config.isConfigurationSection(""))) {
            if (config != null) {
                if (config.isList("Textures")) {
                    for (String path : config.getStringList("Textures")) {
                        String[] texture = this.getTextureInfo(path);
                        this.addTextureSection(pack, texture[0], texture[1]);
                    }
                } else if (config.isSet("Texture")) {
                    String path = config.getString("Texture");
                    String[] texture = this.getTextureInfo(path);
                    this.addTextureSection(pack, texture[0], texture[1]);
                } else if (this.getFoundTextures().isEmpty()) {
                    String[] texture = this.getTextureInfo(sanitizedInput);
                    this.addTextureSection(pack, texture[0], texture[1]);
                }
            }
        } else if (this.getFoundTextures().isEmpty()) {
            String[] texture = this.getTextureInfo(sanitizedInput);
            this.addTextureSection(pack, texture[0], texture[1]);
        }

        // Bone names to hide or show come only from the config, never from the model file.
        if (config != null && config.isSet("HideBones")) this.hiddenElements.addAll(config.getStringList("HideBones"));
        if (config != null && config.isSet("ShowBones")) this.shownElements.addAll(config.getStringList("ShowBones"));
    }

    /**
     * Sanitizes model/texture input paths to a Vanilla-safe NamespacedKey key token:
     * lowercase, [a-z0-9_./-] only. Mixed-case inputs (e.g. {@code Flint_Diamond_model})
     * are normalized and a warning is logged.
     */
    private static String sanitizeResourcePath(String input) {
        // Example: "Flint Diamond" lowers to "flint diamond" and the space becomes '_', giving
        // "flint_diamond".
        String lowered = input.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lowered.length());
        boolean changed = false;
        for (int i = 0; i < lowered.length(); i++) {
            char c = lowered.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '/' || c == '.' || c == '-') {
                sb.append(c);
            } else {
                sb.append('_');
                changed = true;
            }
        }
        // Only an input that was already lowercase and held only valid characters skips the
        // warning; a case change alone still logs it.
        if (!changed && lowered.equals(input)) return input;
        String sanitized = sb.toString();
        GenerationLog.warn("Model path '" + input + "' contains characters invalid for resource locations; using '" + sanitized + "' instead.");
        return sanitized;
    }

    /**
     * Parses "key texture" or just "texture", splitting on single spaces; tokens after the second
     * are ignored. A lone token on an occluding block material gets slot "all", otherwise the next
     * layerN, so "item/a" then "item/b" on a sword become layer0 and layer1. "layer2 item/glow"
     * gives slot layer2 with texture item/glow.
     */
    private String[] getTextureInfo(String line) {
        String key;
        String texture;
        String[] split = line.split(" ");
        if (split.length == 1) {
            if (this.material != null && this.material.isBlock() && this.material.isOccluding()) {
                key = "all";
            } else {
                // Post-increment uses the current index and then advances it for the next unnamed
                // texture.
                key = "layer" + this.texturesAssigned++;
            }
            texture = line;
        } else {
            key = split[0];
            texture = split[1];
        }
        return new String[]{key, texture};
    }

    /**
     * Any texture already stored under the same key is replaced.
     */
    private void addTextureSection(Pack pack, String key, String texture) {
        ItemTextureConfig textureSection = new ItemTextureConfig(pack, texture);
        this.textures.put(key, textureSection);
    }
}
