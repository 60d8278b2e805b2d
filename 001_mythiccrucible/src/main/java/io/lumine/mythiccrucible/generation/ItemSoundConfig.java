/*
 * Gathers the .ogg files for one dotted sound key and turns them into a sound entry with a
 * category. The constructor splits a leading Bukkit sound category name off the key, then looks
 * under baseFolder for one file named after the full key, or failing that for numbered variants.
 * toWrapper lists each found file's key behind a namespace prefix.
 */
package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythiccrucible.generation.serialization.SoundsWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.bukkit.SoundCategory;

@Data
public class ItemSoundConfig {
    private Pack pack;
    private String key;
    private String path;
    private String category = "master";
    private Map<String, File> sounds = Maps.newConcurrentMap();
    private List<String> soundKeys = Lists.newArrayList();

    public ItemSoundConfig(Pack pack, File baseFolder, String key) {
        this.pack = pack;
        // Example: "ambient.forest.wind" yields category "ambient" and key "forest.wind";
        // "forest.wind" matches no category, so it stays whole under "master".
        String[] parts = key.split("\\.");
        if (parts.length > 0) {
            // Null marks that no category matched, so the check after the loop can fall back to
            // master.
            this.category = null;
            for (SoundCategory c : SoundCategory.values()) {
                if (c.name().equalsIgnoreCase(parts[0])) {
                    this.category = c.name().toLowerCase();
                    this.key = String.join(".", Arrays.copyOfRange(parts, 1, parts.length));
                    break;
                }
            }
            if (this.category == null) {
                this.category = SoundCategory.MASTER.name().toLowerCase();
                this.key = key;
            }
        } else {
            this.category = SoundCategory.MASTER.name().toLowerCase();
            this.key = key;
        }
        // Path and file lookup use the full original key including any category prefix, so
        // "ambient.forest.wind" is searched as ambient/forest/wind.ogg.
        this.path = key.replace(".", "/");
        // Spaces become underscores only for the file lookup and sound keys, not for path.
        String normalizedInput = key.replace(' ', '_').replace('.', File.separatorChar);
        File file = new File(baseFolder, normalizedInput + ".ogg");
        if (file.exists()) {
            this.sounds.put(normalizedInput + ".ogg", file);
            this.soundKeys.add(normalizedInput.replace(File.separatorChar, '/'));
            return;
        }
        // Without an exact file, wind1.ogg, wind2.ogg and so on are collected up to the first
        // missing number; if wind1.ogg is absent nothing is added.
        int prefix = 1;
        while (true) {
            File tempFile = new File(baseFolder, normalizedInput + prefix + ".ogg");
            if (!tempFile.exists()) return;
            this.sounds.put(normalizedInput + prefix + ".ogg", tempFile);
            this.soundKeys.add(normalizedInput.replace(File.separatorChar, '/') + prefix);
            ++prefix;
        }
    }

    public SoundsWrapper.SoundEntry toWrapper() {
        return this.toWrapper(PackGenerationManager.prependNamespace(this.pack));
    }

    /**
     * The prefix is joined to each sound key directly with no separator added; with no files found
     * the entry's sound list stays empty.
     */
    public SoundsWrapper.SoundEntry toWrapper(String namespacePrefix) {
        SoundsWrapper.SoundEntry entry = new SoundsWrapper.SoundEntry();
        entry.setCategory(this.category);
        for (String sound : this.soundKeys) {
            entry.getSounds().add(namespacePrefix + sound);
        }
        return entry;
    }
}
