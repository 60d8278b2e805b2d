package io.lumine.mythiccrucible.generation.generators;

import io.lumine.mythiccrucible.generation.ItemSoundConfig;
import io.lumine.mythiccrucible.generation.serialization.SoundsWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import io.lumine.mythiccrucible.generation.GenerationLog;

/**
 * Builds the sound events of the pack from the loose {@code .ogg} files under
 * {@code <data folder>/sounds/}. A file's path is its event key with '/' read as '.', so
 * {@code sounds/weapons/swing.ogg} becomes the event "weapons.swing"; numbered files
 * ({@code swing1.ogg}, {@code swing2.ogg} ...) without an unnumbered one become the random variants
 * of "weapons.swing". A first folder named after a sound category ({@code sounds/music/...}) sets
 * the category.
 */
public final class SoundWrapperGenerator {
    public static final String SOURCE_FOLDER = "sounds";

    public SoundsWrapper build(File dataFolder, String namespace) {
        SoundsWrapper wrapper = new SoundsWrapper();
        File root = new File(dataFolder, SOURCE_FOLDER);
        if (!root.isDirectory()) return wrapper;

        for (String key : findKeys(root)) {
            ItemSoundConfig config = new ItemSoundConfig(null, root, key);
            if (config.getSoundKeys().isEmpty()) continue;
            SoundsWrapper.SoundEntry entry = config.toWrapper(namespace + ":");
            entry.setCategory(entry.getCategory().toLowerCase(Locale.ROOT));
            wrapper.getSounds().put(config.getKey(), entry);
        }
        return wrapper;
    }

    /**
     * The event keys of the folder: one per unnumbered file, and one per group of numbered files
     * that has no unnumbered file.
     */
    static Set<String> findKeys(File root) {
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            walk.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".ogg") && Files.isRegularFile(p)).forEach(p -> {
                String rel = root.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                rel = rel.substring(0, rel.length() - 4);
                String base = rel.replaceAll("\\d+$", "");
                if (!base.equals(rel) && !base.isEmpty() && !base.endsWith("/")
                        && !new File(root, base.replace('/', File.separatorChar) + ".ogg").exists()
                        && new File(root, base.replace('/', File.separatorChar) + "1.ogg").exists()) {
                    rel = base;
                }
                if (rel.contains(".") || rel.contains(" ")) return; // not expressible as a key
                keys.add(rel.replace('/', '.'));
            });
        } catch (IOException e) {
            GenerationLog.error("Failed to list sound files in " + root.getAbsolutePath(), e);
        }
        return keys;
    }
}
