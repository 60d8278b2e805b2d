/*
 * A vetoable Bukkit event for a furniture removal. It carries the breaker, the furniture's item
 * context and the placed piece, with the static HandlerList that Bukkit events require.
 */
package io.lumine.mythiccrucible.events;

import io.lumine.mythiccrucible.items.furniture.Furniture;
import io.lumine.mythiccrucible.items.furniture.FurnitureItemContext;

import lombok.Getter;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a placed piece of furniture is removed. The breaker may be any entity, or null when
 * nothing broke it. Cancelling it keeps the furniture.
 */
@Getter
public class MythicFurnitureRemoveEvent extends Event implements Cancellable {
    /**
     * One list is shared by all instances; Bukkit finds it through getHandlerList().
     */
    private static final HandlerList handlers = new HandlerList();

    /**
     * Null when no entity caused the removal, so listeners must check it before use.
     */
    private final Entity breaker;
    private final FurnitureItemContext furnitureItemContext;
    private final Furniture furniture;
    /**
     * Starts false; only setCancelled changes it, and the last value set stands.
     */
    private boolean cancelled = false;

    public MythicFurnitureRemoveEvent(Entity breaker, FurnitureItemContext furnitureItemContext, Furniture furniture) {
        this.breaker = breaker;
        this.furnitureItemContext = furnitureItemContext;
        this.furniture = furniture;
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
