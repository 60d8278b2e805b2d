/*
 * Reads a painting item's Painting config section once, in the constructor, into fixed size,
 * texture and label fields plus a validity flag that the registry checks before storing it. Sizes
 * are clamped into 1–16 and a trailing .png is dropped from the texture path. A missing section or
 * a blank texture marks the context invalid instead of throwing.
 */
package io.lumine.mythiccrucible.items.paintings;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.items.CrucibleItem;

import lombok.Getter;

/**
 * Parsed runtime context for a Crucible painting item, read from the item's
 * {@code Painting:} config section.
 */
@Getter
public class PaintingItemContext {
    private final CrucibleItem item;
    private final int width;
    private final int height;
    private final String texturePath;
    private final String title;
    private final String author;
    /**
     * False when the Painting section is absent or Texture is null or blank; in the blank-texture
     * case width and height are still read and clamped.
     */
    private final boolean valid;

    public PaintingItemContext(CrucibleItem item) {
        this.item = item;
        MythicConfig config = item.getConfig().getNestedConfig("Painting");
        // Every final field must also be assigned on this early-return path, so the 1×1 size and
        // null texts are set here as defaults.
        if (config == null) {
            MythicLogger.error("Painting item " + item.getInternalName() + " is missing the 'Painting:' section");
            this.width = 1;
            this.height = 1;
            this.texturePath = null;
            this.title = null;
            this.author = null;
            this.valid = false;
            return;
        }

        // Absent keys default to 1, which is already in range, so only explicit bad values reach
        // the clamp's error log.
        int rawWidth = config.getInt("Width", 1);
        int rawHeight = config.getInt("Height", 1);
        this.width = clampSize(rawWidth, "Width", item.getInternalName());
        this.height = clampSize(rawHeight, "Height", item.getInternalName());

        String rawTexture = config.getString("Texture", null);
        this.texturePath = stripExtension(rawTexture);

        this.title = config.getString("Title", null);
        this.author = config.getString("Author", null);

        if (this.texturePath == null || this.texturePath.isBlank()) {
            MythicLogger.error("Painting item " + item.getInternalName() + " is missing 'Painting.Texture'");
            this.valid = false;
        } else {
            this.valid = true;
        }
    }

    /** Lowercased Crucible item internal name — used as the registry key. */
    public String variantName() {
        return this.item.getInternalName().toLowerCase();
    }

    /** Sizes must be 1–16; clamp and log an error rather than fail. */
    private static int clampSize(int raw, String field, String itemName) {
        if (raw < 1 || raw > 16) {
            MythicLogger.error("Painting " + itemName + " has out-of-range " + field + "=" + raw
                    + "; clamped to [1, 16]");
            // Example: Width 20 becomes 16 and Height 0 becomes 1, with one error logged for each.
            return Math.max(1, Math.min(16, raw));
        }
        return raw;
    }

    private static String stripExtension(String input) {
        if (input == null) return null;
        String lower = input.toLowerCase();
        // The test ignores case but the substring keeps the original casing, so "art/Sunset.PNG"
        // yields "art/Sunset"; any other extension is left untouched.
        if (lower.endsWith(".png")) {
            return input.substring(0, input.length() - 4);
        }
        return input;
    }
}
