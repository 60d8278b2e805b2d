// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.logging;

import java.text.MessageFormat;
import java.util.logging.Logger;

/** Console logging; messages may carry {0}, {1}... slots filled from the arguments. */
public final class Log {
    private static final Logger LOGGER = standin.PrefixLogger.create("Mythic");

    private Log() {
    }

    public static void info(String message, Object... args) {
        LOGGER.info(format(message, args));
    }

    public static void warn(String message, Object... args) {
        LOGGER.warning(format(message, args));
    }

    public static void error(String message, Object... args) {
        LOGGER.severe(format(message, args));
    }

    private static String format(String message, Object... args) {
        if (message == null) return "null";
        if (args == null || args.length == 0) return message;
        try {
            Object[] texts = new Object[args.length];
            for (int i = 0; i < args.length; i++) texts[i] = String.valueOf(args[i]);
            return MessageFormat.format(message.replace("'", "''"), texts);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }
}
