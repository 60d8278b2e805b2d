// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about one block. */
public abstract class BlockEvent extends Event {

    private final Block block;

    protected BlockEvent(Block block) {
        super();
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
