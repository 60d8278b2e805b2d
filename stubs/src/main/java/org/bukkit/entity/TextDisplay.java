// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A display showing text. */
public class TextDisplay extends Display {

    public TextDisplay(Location location) {
        super(location);
    }
}
