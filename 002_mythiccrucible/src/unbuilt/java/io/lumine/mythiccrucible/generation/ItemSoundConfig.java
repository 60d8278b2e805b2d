/*
 * Turns a dotted sound key into a sound category and the .ogg files found for it under a base
 * folder, and exposes them as a sounds entry. When the first dot part names a SoundCategory it
 * becomes the category and is removed from key; otherwise the category is master. Files come
 * either from one exact match or from a numbered series.
 */
package io.lumine.mythiccrucible.generation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythiccrucible.generation.serialization.SoundsWrapper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.bukkit.SoundCategory;

@Data
public class ItemSoundConfig {
    /**
     * The "master" default is always overwritten by the constructor.
     */
    private String key, path, category = "master";

    private Map<String, File> sounds = Maps.newConcurrentMap();
    private List<String> soundKeys = Lists.newArrayList();

    public ItemSoundConfig(File baseFolder, String key){

        // Zero parts happens only when the key is made entirely of dots, such as "...", because
        // split drops trailing empty strings.
        var parts = key.split("\\.");
        // If we have any parts at all
        if(parts.length > 0) {
            // Start assuming no category
            category = null;
            // Check all categories
            for(SoundCategory c : SoundCategory.values()){
                // If it matches this sound's first part
                if(c.name().equalsIgnoreCase(parts[0])){
                    // Set to the category and parts after
                    category = c.name().toLowerCase();
                    // Example: "music.battle.theme" gives category "music" and key "battle.theme".
                    this.key = String.join(".", Arrays.copyOfRange(parts, 1, parts.length));
                    // Break we found it
                    break;
                }
            }
            // Still no category
            if(category == null){
                // Fall back to master
                category = SoundCategory.MASTER.name().toLowerCase();
                this.key = key;
            }
        }
        // No parts, fall back to master
        else {
            category = SoundCategory.MASTER.name().toLowerCase();
            this.key = key;
        }
        // The path and the file lookup use the full original key, category prefix included, so
        // "music.battle.theme" maps to music/battle/theme.ogg.
        path = key.replace(".", "/");

        String normalizedInput = key.replace(' ', '_').replace('.', File.separatorChar);
        File file = new File(baseFolder, normalizedInput + ".ogg");
        // An exact file wins, and numbered variants are then not checked.
        if (file.exists()) {
            sounds.put(normalizedInput + ".ogg", file);
            soundKeys.add(normalizedInput.replace(File.separatorChar, '/'));
            return;
        }
        // Numbering starts at 1 and stops at the first gap: with theme1 and theme2 present and
        // theme3 missing, theme4 is never found. If nothing matches, sounds stays empty.
        int prefix = 1;
        while (true) {
            File tempFile = new File(baseFolder, normalizedInput + prefix + ".ogg");
            if (!tempFile.exists()) {
                break;
            }
            sounds.put(normalizedInput + prefix + ".ogg", tempFile);
            soundKeys.add(normalizedInput.replace(File.separatorChar, '/') + prefix);
            prefix++;
        }

    }

    public SoundsWrapper.SoundEntry toWrapper(){
        var entry = new SoundsWrapper.SoundEntry();
        entry.setCategory(category);
        for(String sound : soundKeys){
            // Keys always use '/' and get the pack namespace prefix.
            entry.getSounds().add(PackGenerationManager.getFullNamespace() + sound);
        }
        return entry;
    }

}
