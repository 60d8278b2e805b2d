package io.lumine.mythiccrucible.generation;

import io.lumine.mythic.api.packs.Pack;

import java.io.File;
import java.util.UUID;

import lombok.Getter;

/**
 * One texture reference of a model, such as "item/ruby_sword", "mythic:item/ruby_sword" or
 * "minecraft:block/stone". It resolves the PNG in the pack's Assets/textures folder and the path
 * the texture takes in the generated pack.
 */
public class ItemTextureConfig {
    private final Pack pack;
    /** The reference as normalised by {@link #normalizeTexturePath(String)}. */
    @Getter private final String originalPath;
    /** The namespace written in the reference, or null. */
    private final String namespace;
    /** The path used in the generated model: the reference itself, or a random name when obfuscating. */
    @Getter private final String path;
    /** The source file relative to Assets/textures, with '/' separators, e.g. "item/ruby_sword.png". */
    @Getter private final String sourceFilePath;
    @Getter private final File sourceFile;

    public ItemTextureConfig(Pack pack, String texture) {
        this.pack = pack;
        this.originalPath = normalizeTexturePath(texture);

        String ref = originalPath == null ? "" : originalPath;
        int colon = ref.indexOf(':');
        this.namespace = colon >= 0 ? ref.substring(0, colon) : null;
        // The reference without namespace, e.g. "item/ruby_sword".
        String localPath = colon >= 0 ? ref.substring(colon + 1) : ref;

        this.sourceFilePath = localPath + ".png";
        File assets = pack == null ? null : pack.getPackFolder("Assets");
        this.sourceFile = assets == null ? null : new File(new File(assets, "textures"), sourceFilePath.replace('/', File.separatorChar));

        // Only textures this plugin writes are renamed; a vanilla or foreign reference must keep its
        // name to resolve.
        if (PackGenerationManager.isObfuscatingFileNames() && isOwnNamespace() && !localPath.startsWith("#")) {
            this.path = "item/" + UUID.randomUUID();
        } else {
            this.path = originalPath;
        }
    }

    /**
     * Where the copy goes under the generated textures folder: the obfuscated name, or the source
     * path.
     */
    public String getDestinationFilePath() {
        if (path != null && !path.equals(originalPath)) {
            return path + ".png";
        }
        return sourceFilePath;
    }

    private boolean isOwnNamespace() {
        if (namespace == null) return true;
        if ("minecraft".equals(namespace)) return false;
        String own = null;
        try {
            if (pack != null && pack.getConfig() != null) own = pack.getConfig().getString("GenerationNamespace", null);
        } catch (Throwable ignored) {
            // unreadable pack config: default namespace only
        }
        return namespace.equals(own) || namespace.equals(PackGenerationManager.getDefaultNamespace());
    }

    /**
     * Makes texture references comparable: trims, turns '\' into '/', drops a leading '/' and a
     * trailing ".png". "Item\\Sword.png" becomes "Item/Sword"; the namespace, if any, is kept.
     */
    public static String normalizeTexturePath(String texture) {
        if (texture == null) return null;
        String s = texture.trim().replace('\\', '/');
        while (s.startsWith("/")) s = s.substring(1);
        if (s.toLowerCase().endsWith(".png")) s = s.substring(0, s.length() - 4);
        return s;
    }
}
