package io.lumine.mythiccrucible.generation.generators;

import io.lumine.mythiccrucible.generation.GenerationFeedbackProvider;
import io.lumine.mythiccrucible.generation.GenerationLog;
import io.lumine.mythiccrucible.generation.ItemGenerationData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a texture and its .png.mcmeta sidecar into the pack. With transformation data the image
 * is processed on the way and written under the variant's own name,
 * {@code <name>_<uniqueId>.png}, which is the name the generated models refer to.
 */
public final class TextureCopyGenerator {
    private TextureCopyGenerator() {
    }

    public static void copyTextureFiles(File source, File target, ItemGenerationData.TransformationData transform) throws IOException {
        copyTextureFiles(source, target, transform, null);
    }

    /**
     * A missing source is reported and skipped, so one absent texture does not stop the run; a
     * failing read or write throws.
     */
    public static void copyTextureFiles(File source, File target, ItemGenerationData.TransformationData transform,
                                        GenerationFeedbackProvider feedback) throws IOException {
        if (source == null || !source.isFile()) {
            GenerationLog.error("Texture not found: " + (source == null ? "none" : source.getAbsolutePath()), feedback);
            return;
        }
        File out = target;
        if (transform != null) {
            out = new File(target.getParentFile(), removeExtension(target.getName()) + "_" + transform.getUniqueId() + ".png");
        }
        if (out.getParentFile() != null) out.getParentFile().mkdirs();

        if (transform != null) {
            transform.getImageProcessor(source).write(out);
        } else {
            Files.copy(source.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        File meta = new File(source.getParentFile(), source.getName() + ".mcmeta");
        if (meta.isFile()) {
            Files.copy(meta.toPath(), new File(out.getParentFile(), out.getName() + ".mcmeta").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The path without the extension of its last segment: "item/sword.json" gives "item/sword";
     * dots in folder names are kept.
     */
    public static String removeExtension(String path) {
        if (path == null) return null;
        int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
        int dot = path.lastIndexOf('.');
        return dot > sep ? path.substring(0, dot) : path;
    }
}
