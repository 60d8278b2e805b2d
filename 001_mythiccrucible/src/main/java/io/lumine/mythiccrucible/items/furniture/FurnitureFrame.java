package io.lumine.mythiccrucible.items.furniture;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.bukkit.utils.serialize.Chroma;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * How one kind of furniture entity is spawned, dressed and rotated. Each furniture item has one
 * frame for its default look; states that change frame options get a frame of their own.
 */
public abstract class FurnitureFrame {

    protected final FurnitureItemContext furnitureContext;
    protected final MythicConfig config;

    public FurnitureFrame(FurnitureItemContext furnitureContext, MythicConfig config) {
        this.furnitureContext = furnitureContext;
        this.config = config;
    }

    /**
     * Spawns the entity that shows the furniture at the block. A null state shows the item's own
     * model; otherwise the state's model and options are used. Yaw is the placement yaw that is
     * stored on the entity, rotation the visible turn.
     */
    public abstract Entity spawnFrame(Block block, BlockFace face, float yaw, Rotation rotation, FurnitureState state, Chroma color);

    /**
     * Same as the six-argument form without a state.
     */
    public Entity spawnFrame(Block block, BlockFace face, float yaw, Rotation rotation, Chroma color) {
        return spawnFrame(block, face, yaw, rotation, null, color);
    }

    /**
     * Turns the placed furniture one step. Returns true when it turned.
     */
    public abstract boolean rotate(Player player, Furniture furniture);

    /**
     * Copies this frame's configured options onto a spawned entity.
     */
    public abstract void applyOptions(Entity entity);

    /**
     * Spawns an entity of the given type at the location and hands it to the setup before it is
     * returned.
     */
    protected Entity spawnFrameEntity(Location location, EntityType type, Consumer<Entity> setup) {
        Entity entity = location.getWorld().spawnEntity(location, type);
        if (setup != null) setup.accept(entity);
        return entity;
    }
}
