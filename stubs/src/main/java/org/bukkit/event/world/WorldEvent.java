// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about one world. */
public abstract class WorldEvent extends Event {

    private final World world;

    protected WorldEvent(World world) {
        super();
        this.world = world;
    }
}
