// Stand-in for org.bukkit.command.Command (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named console/player command with aliases, usage text and an optional permission. */
public abstract class Command {
    private final String name;
    private String description = "";
    private String usageMessage;
    private String permission;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** True when the sender may run it (no permission set, the console, or a granted permission). */
    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target instanceof ConsoleCommandSender
                || target.hasPermission(permission);
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
