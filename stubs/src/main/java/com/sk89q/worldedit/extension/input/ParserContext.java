// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit.extension.input;

import com.sk89q.worldedit.world.World;

/** What a parser may know about where its input is used. */
public class ParserContext {
    private World world;

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }
}
