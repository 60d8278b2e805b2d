// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** An invisible hit box that receives clicks. */
public class Interaction extends Entity {

    private float width = 1;
    private float height = 1;
    private boolean responsive;

    public Interaction(Location location) {
        super(location);
    }

    public void setInteractionWidth(float width) { this.width = width; }

    public void setInteractionHeight(float height) { this.height = height; }

    public void setResponsive(boolean responsive) { this.responsive = responsive; }
}
