// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.persistence;

/** Anything that carries a persistent data container. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
