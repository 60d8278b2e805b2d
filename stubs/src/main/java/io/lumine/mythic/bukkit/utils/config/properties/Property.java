// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.config.properties;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.DoubleProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.EnumProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.IntProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.LongProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.MapListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.NodeListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringListProp;
import io.lumine.mythic.bukkit.utils.config.properties.types.StringProp;
import io.lumine.mythic.core.config.Scope;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A typed config value declared once (scope, path, default) and read on demand. The scope names
 * the YAML file (in the host's config folder); the value is read at
 * {@code <holder node>.<path>} and falls back to the default when unset or of the wrong type.
 */
public abstract class Property<T> {
    protected final Scope scope;
    protected final String path;
    protected final T defaultValue;

    protected Property(Scope scope, String path, T defaultValue) {
        this.scope = scope;
        this.path = path;
        this.defaultValue = defaultValue;
    }

    /** Turns a raw YAML value into the property's type; null when it does not fit. */
    protected abstract T convert(Object raw);

    /** The value to write for the default (getset). */
    protected Object serialize(T value) {
        return value;
    }

    /** Reads the path at the top of the scope's file. */
    public T get() {
        return read(fileOf(scope), path);
    }

    /** Reads the path under the given node of the scope's file. */
    public T get(String node) {
        return read(fileOf(scope), YamlFiles.join(node, path));
    }

    public T get(PropertyHolder holder) {
        return get(holder.getPropertyNode());
    }

    /** Reads from another file: the scope may be a File or a Scope. */
    public T fget(Object fileScope, PropertyHolder holder) {
        return read(fileOf(fileScope), YamlFiles.join(holder.getPropertyNode(), path));
    }

    /** Reads the path at the top of the given file. */
    public T fget(File file) {
        return read(file, path);
    }

    /** Reads the value; when it is unset, writes the default into the file first. */
    public T getset(PropertyHolder holder) {
        File file = fileOf(scope);
        String fullPath = YamlFiles.join(holder.getPropertyNode(), path);
        Object raw = file == null ? null : YamlFiles.get(YamlFiles.load(file), fullPath);
        T value = raw == null ? null : convert(raw);
        if (value != null) return value;
        if (file != null && raw == null && defaultValue != null) {
            try {
                Map<String, Object> root = YamlFiles.parse(file);
                YamlFiles.set(root, fullPath, serialize(defaultValue));
                YamlFiles.save(file, root);
            } catch (IOException e) {
                System.err.println("[Config] Could not write " + fullPath + " to " + file + ": " + e.getMessage());
            }
        }
        return defaultValue;
    }

    protected T read(File file, String fullPath) {
        if (file == null) return defaultValue;
        Object raw = YamlFiles.get(YamlFiles.load(file), fullPath);
        if (raw == null) return defaultValue;
        T value = convert(raw);
        return value == null ? defaultValue : value;
    }

    /** The file a scope names: a Scope's file in the host's config folder, or a File as is. */
    protected static File fileOf(Object fileScope) {
        if (fileScope instanceof File file) return file;
        if (fileScope instanceof Scope s && s.getFileName() != null) {
            MythicBukkit host = MythicBukkit.inst();
            if (host == null) return null;
            return new File(host.getDataFolder(), s.getFileName());
        }
        return null;
    }

    public static BooleanProp Boolean(Scope scope, String path, boolean def) {
        return new BooleanProp(scope, path, def);
    }

    public static DoubleProp Double(Scope scope, String path, double def) {
        return new DoubleProp(scope, path, def);
    }

    public static <E extends Enum<E>> EnumProp<E> Enum(Scope scope, Class<E> type, String path, E def) {
        return new EnumProp<>(scope, type, path, def);
    }

    public static IntProp Int(Scope scope, String path, int def) {
        return new IntProp(scope, path, def);
    }

    public static LongProp Long(Scope scope, String path, long def) {
        return new LongProp(scope, path, def);
    }

    public static MapListProp MapList(Scope scope, String path) {
        return new MapListProp(scope, path, List.of());
    }

    public static NodeListProp NodeList(Scope scope, String path) {
        return new NodeListProp(scope, path);
    }

    public static StringProp String(Scope scope, String path) {
        return new StringProp(scope, path, null);
    }

    public static StringProp String(Scope scope, String path, String def) {
        return new StringProp(scope, path, def);
    }

    public static StringListProp StringList(Scope scope, String path) {
        return new StringListProp(scope, path, List.of());
    }

    public static StringListProp StringList(Scope scope, String path, List<?> def) {
        return new StringListProp(scope, path, def.stream().map(String::valueOf).toList());
    }
}
