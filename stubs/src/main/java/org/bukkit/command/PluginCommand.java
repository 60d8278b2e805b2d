// Stand-in for org.bukkit.command.PluginCommand (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml; runs through the executor the plugin sets. */
public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner instanceof CommandExecutor ce ? ce : null;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // When the plugin is disabled this stub sends the sender a message and returns false,
        // unlike Bukkit, which throws a CommandException.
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
}
