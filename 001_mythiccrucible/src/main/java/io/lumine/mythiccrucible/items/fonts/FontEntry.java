package io.lumine.mythiccrucible.items.fonts;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythiccrucible.generation.PackGenerationManager;
import io.lumine.mythiccrucible.generation.serialization.FontsWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

/**
 * One font image: a texture in a pack, drawn by the characters of its glyph grid (one string per
 * row of the texture).
 */
public class FontEntry {
    @Getter private final Pack pack;
    /** Texture path without ".png", relative to the pack's Assets/textures, or "namespace:path". */
    @Getter private final String path;
    private final int ascent;
    private final int height;
    private final List<String> chars;

    public FontEntry(Pack pack, String name, String path, int ascent, int height, List<String> chars) {
        this.pack = pack;
        this.path = path;
        this.ascent = ascent;
        this.height = height;
        this.chars = Collections.unmodifiableList(chars);
    }

    public Optional<Character> getChar(int col, int row) {
        if (row < 0 || row >= chars.size() || col < 0 || col >= chars.get(row).length()) {
            return Optional.empty();
        }
        return Optional.of(chars.get(row).charAt(col));
    }

    /**
     * The texture as a resource location: a bare path gets the pack's generation namespace (or
     * the global one).
     */
    public String getResourceLocation() {
        if (path.contains(":")) {
            return path + ".png";
        }
        String namespace = null;
        if (pack != null && pack.getConfig() != null && pack.getConfig().isSet("GenerationNamespace")) {
            namespace = pack.getConfig().getString("GenerationNamespace");
        }
        if (namespace == null || namespace.isEmpty()) {
            namespace = PackGenerationManager.getDefaultNamespace();
        }
        return namespace + ":" + path + ".png";
    }

    /**
     * The bitmap provider for this image in the pack's font file.
     */
    public FontsWrapper.FontProvider toWrapperEntry() {
        return FontsWrapper.FontProvider.bitmap(getResourceLocation(), ascent, height, chars);
    }
}
