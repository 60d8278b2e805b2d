// Stand-in for WorldEdit (WorldEdit), written from the plug-in's calls.
package com.sk89q.worldedit;

import com.sk89q.worldedit.event.extent.EditSessionEvent;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.WorldExtent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockStateHolder;

/**
 * A batch of block changes in one world. On creation the extent chain is offered to listeners
 * through an EditSessionEvent per stage, so they can wrap it; setBlock goes through the chain.
 */
public class EditSession {
    private final World world;
    private Extent extent;

    public EditSession(World world) {
        this.world = world;
        Extent chain = new WorldExtent(world);
        for (Stage stage : new Stage[]{Stage.BEFORE_CHANGE, Stage.BEFORE_REORDER, Stage.BEFORE_HISTORY}) {
            EditSessionEvent event = new EditSessionEvent(world, chain, stage);
            WorldEdit.getInstance().getEventBus().post(event);
            chain = event.getExtent();
        }
        this.extent = chain;
    }

    public <B extends BlockStateHolder<B>> boolean setBlock(BlockVector3 position, B block) throws WorldEditException {
        return extent.setBlock(position, block);
    }

    /** The points at which listeners may wrap a session's extent. */
    public enum Stage {
        BEFORE_HISTORY, BEFORE_REORDER, BEFORE_CHANGE
    }
}
