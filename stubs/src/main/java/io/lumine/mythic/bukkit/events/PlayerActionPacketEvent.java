// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.adapters.AbstractLocation;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player action read from the client's packets (digging, releasing a used item ...). */
public class PlayerActionPacketEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final Action action;
    private final AbstractLocation location;
    private boolean cancelled;

    public PlayerActionPacketEvent(Player player, Action action, AbstractLocation location) {
        this.player = player;
        this.action = action;
        this.location = location;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    /** Where the action happened (the packet's block position, or the player's location). */
    public AbstractLocation getLocation() {
        return location;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    /** The client's player actions. */
    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM,
        RELEASE_USE_ITEM, SWAP_ITEM_WITH_OFFHAND
    }
}
