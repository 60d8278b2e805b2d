// Stand-in for org.bukkit.command.PluginCommand (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/** A command declared in a plugin.yml; runs through the executor the plugin sets. */
public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner instanceof CommandExecutor ce ? ce : null;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
            return false;
        }
        if (!testPermission(sender)) return true;
        if (executor == null) {
            sender.sendMessage("Unknown command. The command " + commandLabel + " has no executor.");
            return false;
        }
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName(), t);
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? new ArrayList<>() : out;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
