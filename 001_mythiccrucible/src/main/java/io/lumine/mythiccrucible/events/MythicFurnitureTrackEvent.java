package io.lumine.mythiccrucible.events;

import io.lumine.mythiccrucible.items.furniture.Furniture;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a placed piece of furniture starts being tracked (spawned or its chunk loaded).
 */
public class MythicFurnitureTrackEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    @Getter private final Furniture furniture;

    public MythicFurnitureTrackEvent(Furniture furniture) {
        this.furniture = furniture;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
