package io.lumine.mythiccrucible.events;

import io.lumine.mythic.bukkit.utils.serialize.Chroma;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;

import lombok.Getter;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player places a piece of furniture. Cancelling it stops the placement. The color
 * is the one the placement was asked for and may be null (the furniture's default applies then).
 */
@Getter
public class MythicFurniturePlaceEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final FurnitureItemContext furnitureItemContext;
    private final Block block;
    private final BlockFace blockFace;
    private final float yaw;
    private final Chroma color;
    private boolean cancelled = false;

    public MythicFurniturePlaceEvent(Player player, FurnitureItemContext furnitureItemContext, Block block, BlockFace blockFace, float yaw, Chroma color) {
        this.player = player;
        this.furnitureItemContext = furnitureItemContext;
        this.block = block;
        this.blockFace = blockFace;
        this.yaw = yaw;
        this.color = color;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
