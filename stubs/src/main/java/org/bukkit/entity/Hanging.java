// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

/** An entity hung on a block face (frames, paintings). */
public class Hanging extends Entity {

    private BlockFace facing = BlockFace.SOUTH;

    public Hanging(Location location) {
        super(location);
    }

    public BlockFace getAttachedFace() { return facing.getOppositeFace(); }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        this.facing = face;
        return true;
    }
}
