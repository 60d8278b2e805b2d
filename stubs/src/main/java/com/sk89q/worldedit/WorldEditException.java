// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit;

/** A failed edit. */
public class WorldEditException extends Exception {

    public WorldEditException(String message) {
        super(message);
    }
}
