// Stand-in for org.bukkit.NamespacedKey (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

import java.util.Locale;
import java.util.regex.Pattern;

/** A "namespace:key" identifier with value equality. */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        // This stub checks no length limit. Bukkit's constructor also rejects a key whose
        // "namespace:key" form is 256 characters or longer.
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "ns:key" or "key" (then the namespace is minecraft); null when it is not a valid key. */
    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        // Null or empty input gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException for it.
        if (string == null || string.isEmpty()) return null;
        String[] parts = string.split(":", 3);
        if (parts.length > 2) return null;
        String key = parts.length == 2 ? parts[1] : parts[0];
        if (key.isEmpty() || !VALID_KEY.matcher(key).matches()) return null;
        if (parts.length == 1) {
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        }
        String namespace = parts[0];
        if (namespace.isEmpty()) return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        if (!VALID_NAMESPACE.matcher(namespace).matches()) return null;
        return new NamespacedKey(namespace, key);
    }

    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamespacedKey o && namespace.equals(o.namespace) && key.equals(o.key);
    }

    @Override
    public int hashCode() {
        return 47 * (47 * 7 + namespace.hashCode()) + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
