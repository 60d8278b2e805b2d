// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A glowing item frame. */
public class GlowItemFrame extends ItemFrame {

    public GlowItemFrame(Location location) {
        super(location);
    }
}
