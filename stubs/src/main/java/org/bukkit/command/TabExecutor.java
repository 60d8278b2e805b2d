// Stand-in for org.bukkit.command.TabExecutor (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
