// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.persistence;

import java.util.List;

/** A list of values of one element type. */
public interface ListPersistentDataType<P, C> extends PersistentDataType<List<P>, List<C>> {

    PersistentDataType<P, C> elementType();
}
