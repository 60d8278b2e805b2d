// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.commands;

import io.lumine.mythic.bukkit.utils.text.Text;
import org.bukkit.command.CommandSender;

/** Sends command feedback; MiniMessage tags and legacy codes are turned into plain text. */
public final class CommandHelper {
    private static final String ERROR_PREFIX = "[Error] ";

    private CommandHelper() {
    }

    public static void send(CommandSender sender, String message) {
        if (sender != null) sender.sendMessage(Text.stripColor(message));
    }

    public static void sendError(CommandSender sender, String message) {
        if (sender != null) sender.sendMessage(ERROR_PREFIX + Text.stripColor(message));
    }
}
