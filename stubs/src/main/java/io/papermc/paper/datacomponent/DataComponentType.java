// Stand-in for io.papermc.paper.datacomponent.DataComponentType (Bukkit/Paper server), written from the plug-in's calls.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item data component; Valued ones carry a value of type T. */
public interface DataComponentType extends Keyed {

    interface Valued<T> extends DataComponentType {
    }

    interface NonValued extends DataComponentType {
    }
}
