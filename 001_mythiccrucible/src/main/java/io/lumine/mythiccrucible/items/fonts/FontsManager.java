package io.lumine.mythiccrucible.items.fonts;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Font images (emoji-like glyphs drawn from a texture), read from the YAML files in each pack's
 * "FontImages" folder. Each top level node is one image:
 * <pre>
 * heart:
 *   Path: font/heart      # texture under the pack's Assets/textures (".png" implied)
 *   Ascent: 7             # default 8
 *   Height: 9             # default 8
 *   Rows: 1               # a texture may be a grid of glyphs; default 1 by 1
 *   Columns: 1
 *   Chars: ["\uE000"]     # optional, one string per row; otherwise private-use characters
 *                         # from U+E000 are handed out in load order
 * </pre>
 * Names are matched ignoring case; the first pack to define a name wins.
 */
public class FontsManager extends ReloadableModule<MythicCrucible> {
    public static final String FOLDER = "FontImages";
    private static final char FIRST_CHAR = '\uE000';
    private static final char LAST_CHAR = '\uF8FF';

    private final Map<String, FontEntry> fontEntries = Maps.newLinkedHashMap();
    private final Set<Character> usedChars = new HashSet<>();
    private char nextChar = FIRST_CHAR;

    public FontsManager(MythicCrucible plugin) {
        super(plugin, false);
        this.load(plugin);
    }

    @Override
    public synchronized void load(MythicCrucible plugin) {
        fontEntries.clear();
        usedChars.clear();
        nextChar = FIRST_CHAR;

        List<Pending> pending = new ArrayList<>();
        for (Pack pack : MythicBukkit.inst().getPackManager().getPacks()) {
            File folder = pack.getPackFolder(FOLDER);
            if (folder != null && folder.isDirectory()) {
                readFolder(pack, folder, pending);
            }
        }
        // Explicit characters are reserved first, so handed-out ones never collide with them.
        for (Pending entry : pending) {
            if (entry.chars != null) {
                entry.chars.forEach(row -> row.chars().forEach(c -> usedChars.add((char) c)));
            }
        }
        for (Pending entry : pending) {
            String key = entry.name.toLowerCase(Locale.ROOT);
            if (fontEntries.containsKey(key)) {
                continue;
            }
            List<String> chars = entry.chars != null ? entry.chars : allocate(entry.rows, entry.columns);
            if (chars == null) {
                MythicLogger.error("No private-use characters left for font image " + entry.name);
                continue;
            }
            fontEntries.put(key, new FontEntry(entry.pack, entry.name, entry.path, entry.ascent, entry.height, chars));
        }
    }

    private record Pending(Pack pack, String name, String path, int ascent, int height, int rows, int columns, List<String> chars) {}

    private void readFolder(Pack pack, File folder, List<Pending> pending) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                readFolder(pack, file, pending);
            } else if (file.getName().endsWith(".yml") || file.getName().endsWith(".yaml")) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                for (String node : yaml.getKeys(false)) {
                    ConfigurationSection section = yaml.getConfigurationSection(node);
                    if (section == null) {
                        continue;
                    }
                    String path = section.getString("Path", null);
                    if (path == null || path.isBlank()) {
                        MythicLogger.error("Font image " + node + " in " + file.getName() + " has no Path");
                        continue;
                    }
                    if (path.endsWith(".png")) {
                        path = path.substring(0, path.length() - 4);
                    }
                    List<String> chars = section.isList("Chars") ? section.getStringList("Chars") : null;
                    if (chars != null && chars.isEmpty()) {
                        chars = null;
                    }
                    pending.add(new Pending(pack, node, path,
                            section.getInt("Ascent", 8), section.getInt("Height", 8),
                            Math.max(1, section.getInt("Rows", 1)), Math.max(1, section.getInt("Columns", 1)), chars));
                }
            }
        }
    }

    private List<String> allocate(int rows, int columns) {
        List<String> result = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            StringBuilder row = new StringBuilder();
            for (int c = 0; c < columns; c++) {
                while (nextChar <= LAST_CHAR && usedChars.contains(nextChar)) {
                    nextChar++;
                }
                if (nextChar > LAST_CHAR) {
                    return null;
                }
                usedChars.add(nextChar);
                row.append(nextChar);
                nextChar++;
            }
            result.add(row.toString());
        }
        return result;
    }

    @Override
    public synchronized void unload() {
        fontEntries.clear();
        usedChars.clear();
    }

    /**
     * True when any font image is defined, so the pack needs a font file.
     */
    public synchronized boolean isGeneratingFiles() {
        return !fontEntries.isEmpty();
    }

    public synchronized Collection<FontEntry> getFontEntries() {
        return new ArrayList<>(fontEntries.values());
    }

    /**
     * The character that draws the named image; for a grid texture, the glyph at column col of
     * row row. Empty for an unknown name or a cell outside the grid.
     */
    public synchronized Optional<Character> getFontImage(String name, int col, int row) {
        if (name == null) {
            return Optional.empty();
        }
        FontEntry entry = fontEntries.get(name.toLowerCase(Locale.ROOT));
        return entry == null ? Optional.empty() : entry.getChar(col, row);
    }
}
