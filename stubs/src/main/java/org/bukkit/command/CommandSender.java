// Stand-in for org.bukkit.command.CommandSender (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Bukkit;
import org.bukkit.Server;

/** Whoever runs commands or receives feedback: the console or a player. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    default void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    default Server getServer() {
        return Bukkit.getServer();
    }

    default boolean isOp() {
        return false;
    }
}
