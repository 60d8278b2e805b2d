/*
 * Callback through which a world-gen step receives each chunk load event.
 */
package io.lumine.mythiccrucible.items.blocks;

import org.bukkit.event.world.ChunkLoadEvent;

public interface WorldGenPostProcessor {
    void process(ChunkLoadEvent event);
}
