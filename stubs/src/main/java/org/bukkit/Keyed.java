// Stand-in for org.bukkit.Keyed (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit;

/** Anything with a namespaced key (materials, registry entries, keyed recipes). */
public interface Keyed {
    NamespacedKey getKey();
}
