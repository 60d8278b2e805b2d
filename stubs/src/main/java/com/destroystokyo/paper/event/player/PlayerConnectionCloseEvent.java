// Stand-in for com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent (Bukkit/Paper server), written from the plug-in's calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import java.util.UUID;

/** A player's connection closed (also before joining, e.g. during configuration). */
public class PlayerConnectionCloseEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final UUID playerUniqueId;
    private final String playerName;

    public PlayerConnectionCloseEvent(UUID playerUniqueId, String playerName) {
        this.playerUniqueId = playerUniqueId;
        this.playerName = playerName;
    }

    public UUID getPlayerUniqueId() {
        return playerUniqueId;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
