// Stand-in for org.bukkit.command.TabCompleter (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
