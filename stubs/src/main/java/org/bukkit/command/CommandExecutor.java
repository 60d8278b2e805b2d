// Stand-in for org.bukkit.command.CommandExecutor (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
