// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.persistence;

/** Handed to data types so they can make nested containers. */
public interface PersistentDataAdapterContext {

    PersistentDataContainer newPersistentDataContainer();
}
