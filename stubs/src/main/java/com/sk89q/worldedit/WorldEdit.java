// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.factory.BlockFactory;
import com.sk89q.worldedit.util.eventbus.EventBus;

/** The global WorldEdit instance: its event bus and its block parser registry. */
public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private final EventBus eventBus = new EventBus();
    private final BlockFactory blockFactory = new BlockFactory(this);

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }
}
