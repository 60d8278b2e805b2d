// Stand-in for io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent (Bukkit/Paper server), written from the plug-in's calls.
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired off the main thread while a connection is configured; handlers may block it. */
public class AsyncPlayerConnectionConfigureEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final PlayerConfigurationConnection connection;

    public AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection connection) {
        super(true);
        this.connection = connection;
    }

    public PlayerConfigurationConnection getConnection() {
        return connection;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
