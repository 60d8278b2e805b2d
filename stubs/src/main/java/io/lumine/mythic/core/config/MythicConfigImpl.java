// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.config;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythic.bukkit.utils.serialize.Percent;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link MythicConfig} over the node {@code key} of a YAML file (or over a map taken from a list
 * in that file). Paths are dotted and relative to the node.
 */
public class MythicConfigImpl implements MythicConfig {
    private final String key;
    private final File file;
    private final FileConfiguration fc;
    private final Map<String, Object> map;

    public MythicConfigImpl(String key, File file, FileConfiguration fc) {
        this.key = key == null ? "" : key;
        this.file = file;
        this.fc = fc;
        this.map = null;
    }

    public MythicConfigImpl(String key, File file, Map<String, Object> map) {
        this.key = key == null ? "" : key;
        this.file = file;
        this.fc = null;
        this.map = map;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public File getFile() {
        return file;
    }

    private String full(String path) {
        if (path == null || path.isEmpty()) return key;
        return key.isEmpty() ? path : key + "." + path;
    }

    /** The raw value at a relative path: a scalar, a list, a section or a map; null when unset. */
    public Object get(String path) {
        if (fc != null) {
            String f = full(path);
            return f.isEmpty() ? fc : fc.get(f);
        }
        Object cur = map;
        if (path == null || path.isEmpty()) return cur;
        for (String seg : path.split("\\.")) {
            if (cur instanceof Map<?, ?> m) cur = m.get(seg);
            else if (cur instanceof ConfigurationSection cs) cur = cs.get(seg);
            else return null;
            if (cur == null) return null;
        }
        return cur;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        Object o = get(path);
        return o instanceof ConfigurationSection || o instanceof Map;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isInt(String path) {
        Object o = get(path);
        return o instanceof Integer || o instanceof Short || o instanceof Byte;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        if (fc != null) {
            fc.set(full(path), value);
            return;
        }
        String[] segs = path.split("\\.");
        Map<String, Object> cur = map;
        for (int i = 0; i < segs.length - 1; i++) {
            Object next = cur.get(segs[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(segs[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        if (value == null) cur.remove(segs[segs.length - 1]);
        else cur.put(segs[segs.length - 1], value);
    }

    @Override
    public Set<String> getKeys(String path) {
        Object o = get(path);
        Set<String> keys = new LinkedHashSet<>();
        if (o instanceof ConfigurationSection cs) keys.addAll(cs.getKeys(false));
        else if (o instanceof Map<?, ?> m) m.keySet().forEach(k -> keys.add(String.valueOf(k)));
        return keys;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MythicConfig getNestedConfig(String path) {
        if (fc != null) return new MythicConfigImpl(full(path), file, fc);
        Object o = get(path);
        Map<String, Object> sub = o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        return new MythicConfigImpl(path, file, sub);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MythicConfig> getConfigurationList(String path) {
        List<MythicConfig> out = new ArrayList<>();
        Object o = get(path);
        if (o instanceof List<?> list) {
            int i = 0;
            for (Object e : list) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (e instanceof Map<?, ?> em) em.forEach((k, v) -> m.put(String.valueOf(k), v));
                else if (e instanceof ConfigurationSection cs) cs.getKeys(false).forEach(k -> m.put(k, cs.get(k)));
                else continue;
                out.add(new MythicConfigImpl(path + "[" + (i++) + "]", file, m));
            }
        }
        return out;
    }

    private static String scalar(Object o) {
        if (o == null || o instanceof ConfigurationSection || o instanceof Map || o instanceof List) return null;
        return String.valueOf(o);
    }

    @Override
    public String getString(String path) {
        return scalar(get(path));
    }

    @Override
    public String getString(String path, String def) {
        String s = scalar(get(path));
        return s == null ? def : s;
    }

    @Override
    public String getString(String[] paths, String def) {
        for (String p : paths) {
            String s = scalar(get(p));
            if (s != null) return s;
        }
        return def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object o = get(path);
        if (o instanceof Boolean b) return b;
        if (o instanceof String s) {
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    private static Double number(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Double d = number(get(path));
        return d == null ? def : d.intValue();
    }

    @Override
    public int getInteger(String path, int def) {
        return getInt(path, def);
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        Double d = number(get(path));
        return d == null ? def : d;
    }

    @Override
    public float getFloat(String path, float def) {
        Double d = number(get(path));
        return d == null ? def : d.floatValue();
    }

    @Override
    public List<String> getStringList(String path) {
        return getStringList(path, new ArrayList<>());
    }

    @Override
    public List<String> getStringList(String path, List<String> def) {
        Object o = get(path);
        if (o instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object e : list) if (e != null) out.add(String.valueOf(e));
            return out;
        }
        String s = scalar(o);
        if (s != null) return new ArrayList<>(Collections.singletonList(s));
        return def;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        Object o = get(path);
        if (o instanceof List<?> list) {
            for (Object e : list) {
                if (e instanceof Map<?, ?> m) out.add(m);
                else if (e instanceof ConfigurationSection cs) out.add(cs.getValues(false));
            }
        }
        return out;
    }

    @Override
    public PlaceholderString getPlaceholderString(String path, String def) {
        String s = getString(path, def);
        return s == null ? null : PlaceholderString.of(s);
    }

    @Override
    public Chroma getColor(String path, Chroma def) {
        String s = getString(path);
        if (s == null) return def;
        try {
            return Chroma.of(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    @Override
    public Percent getPercent(String path, Percent def) {
        String s = getString(path);
        if (s == null) return def;
        s = s.trim();
        try {
            if (s.endsWith("%")) return Percent.of(Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 100.0);
            return Percent.of(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public <E extends Enum<E>> E getEnum(String path, Class<E> type, E def) {
        String s = getString(path);
        if (s == null) return def;
        for (E c : type.getEnumConstants()) {
            if (c.name().equalsIgnoreCase(s.trim().replace(' ', '_').replace('-', '_'))) return c;
        }
        return def;
    }

    @Override
    public String toString() {
        return "MythicConfig[" + key + (file == null ? "" : " in " + file.getName()) + "]";
    }
}
