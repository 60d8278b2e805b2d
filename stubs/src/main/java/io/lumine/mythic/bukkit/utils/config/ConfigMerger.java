// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config;

import io.lumine.mythic.bukkit.utils.config.properties.YamlFiles;
import io.lumine.mythic.bukkit.utils.logging.Log;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Adds a bundled YAML resource's keys to a config file without touching the values the file
 * already has. A missing or empty file gets the resource as it is.
 */
public final class ConfigMerger {

    private ConfigMerger() {
    }

    /** True when the file was written. */
    public static boolean mergeDefaults(JavaPlugin plugin, String resourcePath, File file) {
        byte[] resource;
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                Log.error("Cannot merge defaults into " + file.getName() + ": the resource " + resourcePath + " is not bundled");
                return false;
            }
            resource = in.readAllBytes();
        } catch (IOException e) {
            Log.error("Cannot read the resource " + resourcePath + ": " + e.getMessage());
            return false;
        }
        try {
            if (!file.exists() || file.length() == 0) {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) parent.mkdirs();
                Files.write(file.toPath(), resource);
                return true;
            }
            Map<String, Object> defaults;
            try (Reader reader = new InputStreamReader(new java.io.ByteArrayInputStream(resource), StandardCharsets.UTF_8)) {
                defaults = YamlFiles.toStringKeys(new Yaml(new LoaderOptions()).load(reader));
            }
            Map<String, Object> current = YamlFiles.parse(file);
            if (addMissing(current, defaults) == 0) return false;
            YamlFiles.save(file, current);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.error("Could not merge " + resourcePath + " into " + file + ": " + e.getMessage());
            return false;
        }
    }

    /** Copies keys of defaults missing from target (recursing into sections); returns how many. */
    @SuppressWarnings("unchecked")
    private static int addMissing(Map<String, Object> target, Map<String, Object> defaults) {
        int added = 0;
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            Object have = target.get(e.getKey());
            if (!target.containsKey(e.getKey())) {
                target.put(e.getKey(), e.getValue());
                added++;
            } else if (have instanceof Map && e.getValue() instanceof Map) {
                added += addMissing((Map<String, Object>) have, (Map<String, Object>) e.getValue());
            }
        }
        return added;
    }
}
