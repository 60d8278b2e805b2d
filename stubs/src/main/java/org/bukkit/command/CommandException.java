// Stand-in for org.bukkit.command.CommandException (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
