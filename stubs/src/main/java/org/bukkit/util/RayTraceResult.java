// Stand-in for org.bukkit.util.RayTraceResult (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/** Where a ray trace hit: a position and the block (with face) or entity it hit. */
public class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    private final Entity hitEntity;

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this(hitPosition, hitBlock, hitBlockFace, null);
    }

    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        if (hitPosition == null) throw new IllegalArgumentException("Hit position is null!");
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace=" + hitBlockFace + ", hitEntity=" + hitEntity + "]";
    }
}
