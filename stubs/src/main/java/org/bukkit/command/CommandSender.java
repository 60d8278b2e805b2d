// Stand-in for org.bukkit.command.CommandSender (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Bukkit;

/** Whoever runs commands or receives feedback: the console or a player. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
