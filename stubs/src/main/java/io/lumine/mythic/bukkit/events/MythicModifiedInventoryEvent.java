// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired after the host changed a player's inventory (gave, took or replaced items). */
public class MythicModifiedInventoryEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    private final Player player;

    public MythicModifiedInventoryEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
