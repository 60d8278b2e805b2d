// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads YAML files as nested maps, keeping each parsed file until it changes on disk, and walks
 * dotted paths through them.
 */
public final class YamlFiles {
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private record Cached(long modified, long length, Map<String, Object> root) {
    }

    private YamlFiles() {
    }

    /** The file's top-level map; empty when the file is missing or holds no mapping. */
    public static Map<String, Object> load(File file) {
        if (file == null || !file.isFile()) return new LinkedHashMap<>();
        String key = file.getAbsolutePath();
        long modified = file.lastModified();
        long length = file.length();
        Cached cached = CACHE.get(key);
        if (cached != null && cached.modified == modified && cached.length == length) return cached.root;
        Map<String, Object> root = parse(file);
        CACHE.put(key, new Cached(modified, length, root));
        return root;
    }

    public static Map<String, Object> parse(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object doc = new Yaml(new LoaderOptions()).load(reader);
            return toStringKeys(doc);
        } catch (IOException | RuntimeException e) {
            System.err.println("[Config] Could not read " + file + ": " + e.getMessage());
            return new LinkedHashMap<>();
        }
    }

    /** Writes the map as block-style YAML and refreshes the cache. */
    public static void save(File file, Map<String, Object> root) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        }
        CACHE.remove(file.getAbsolutePath());
    }

    /** The value at a dotted path, or null. An empty path is the root map itself. */
    public static Object get(Map<String, Object> root, String path) {
        if (path == null || path.isEmpty()) return root;
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }

    /** Sets the value at a dotted path, creating the maps on the way. */
    @SuppressWarnings("unchecked")
    public static void set(Map<String, Object> root, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    /** Deep copy with every map key turned into a String (YAML may give numbers or booleans). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toStringKeys(Object doc) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (doc instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = e.getValue();
                out.put(String.valueOf(e.getKey()), v instanceof Map ? toStringKeys(v) : v);
            }
        }
        return out;
    }

    public static String join(String node, String path) {
        if (node == null || node.isEmpty()) return path == null ? "" : path;
        if (path == null || path.isEmpty()) return node;
        return node + "." + path;
    }
}
