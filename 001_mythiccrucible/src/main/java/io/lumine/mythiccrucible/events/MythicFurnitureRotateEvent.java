/*
 * A cancellable Bukkit event carrying the rotating player and the furniture's item context. It
 * holds no rotation value, so listeners can only allow or veto the turn.
 */
package io.lumine.mythiccrucible.events;

import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a player rotates a piece of furniture. Cancelling it keeps the old rotation.
 */
@Getter
public class MythicFurnitureRotateEvent extends Event implements Cancellable {
    /**
     * Shared by every instance and returned by both getHandlers and the static getHandlerList,
     * which Bukkit needs for registration.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final FurnitureItemContext furnitureItemContext;
    /**
     * False until a listener calls setCancelled(true); a later setCancelled(false) undoes it.
     */
    private boolean cancelled = false;

    public MythicFurnitureRotateEvent(Player player, FurnitureItemContext furnitureItemContext) {
        this.player = player;
        this.furnitureItemContext = furnitureItemContext;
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
