// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A display showing one block. */
public class BlockDisplay extends Display {

    public BlockDisplay(Location location) {
        super(location);
    }
}
