// Stand-in for org.bukkit.configuration.MemorySection (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: an ordered map of keys to values or child sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** Only for the root (a Configuration). */
    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.path = path;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    public static String createPath(ConfigurationSection section, String key) {
        if (section == null || section.getCurrentPath() == null || section.getCurrentPath().isEmpty()) return key;
        return key == null || key.isEmpty() ? section.getCurrentPath() : section.getCurrentPath() + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = getDefaultSection();
        // Default keys are always merged in here, unlike Bukkit, which adds them only when the
        // root's copyDefaults option is on.
        if (defaults != null) keys.addAll(defaults.getKeys(deep));
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) collectKeys(child, prefix + e.getKey() + ".", true, out);
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : getKeys(deep)) out.put(key, get(key));
        return out;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        // The separator is fixed to '.', unlike Bukkit, which uses the root options' path
        // separator.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        if (child instanceof ConfigurationSection section) return section.get(path.substring(dot + 1), def);
        return def;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(createPath(this, path));
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            ConfigurationSection section;
            if (child instanceof ConfigurationSection s) {
                section = s;
            } else {
                if (value == null) return;
                section = createSection(head);
            }
            section.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) createSection(path, m);
        else map.put(path, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection section = map.get(head) instanceof ConfigurationSection s ? s : createSection(head);
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(key, m);
            else section.set(key, e.getValue());
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        // A section at the path gives null here, unlike Bukkit, which returns the section's
        // toString().
        return v == null || v instanceof ConfigurationSection ? null : String.valueOf(v);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object v = get(path, def);
        // Numeric strings are parsed here, so "2.9" gives 2, unlike Bukkit, which returns def for
        // any non-Number value.
        return v instanceof Number n ? n.intValue() : parse(v, def).intValue();
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path, def);
        if (v instanceof Boolean b) return b;
        // The strings "true" and "false" are accepted in any case here, unlike Bukkit, which
        // returns def for any non-Boolean value.
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) return Boolean.parseBoolean(s);
        return def;
    }

    private static Number parse(Object v, Number def) {
        if (v instanceof String s) {
            try {
                return Double.valueOf(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object v = get(path, def);
        return v instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v instanceof ConfigurationSection s) return s;
        // A plain value at the path does not stop the defaults check here, unlike Bukkit, which
        // returns null once any value is set.
        Object def = getDefault(path);
        return def instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) return null;
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    /** This section as plain nested maps (what YAML writes). */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
