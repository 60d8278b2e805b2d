// Stand-in for org.bukkit.command.ConsoleCommandSender (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
