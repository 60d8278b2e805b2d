// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.logging;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.core.items.MythicItem;

import java.text.MessageFormat;

/** The host's log: info and errors always print; debug prints when its level is enabled. */
public final class MythicLogger {
    private static final String PREFIX = "[host] ";
    /** Debug output is shown when the system property {@code standin.debug} is true. */
    public static boolean debugEnabled = Boolean.getBoolean("standin.debug");

    private MythicLogger() {
    }

    public enum DebugLevel {
        INFO, MECHANIC, SKILL, SKILL_CHECK, CONDITION, EVENT
    }

    public static void log(String message) {
        System.out.println(PREFIX + message);
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0) return message;
        try {
            return MessageFormat.format(message.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    public static void debug(DebugLevel level, String message, Object... args) {
        // This prints for every level whenever the standin.debug property is true, whereas the
        // host shows only the debug levels enabled in its own settings.
        if (debugEnabled) System.out.println(PREFIX + "[" + level + "] " + format(message, args));
    }

    public static void error(String message) {
        // This goes to standard error rather than through the host's plug-in logger.
        System.err.println(PREFIX + "ERROR " + message);
    }

    public static void error(String message, Object... args) {
        error(format(message, args));
        if (args != null) for (Object a : args) if (a instanceof Throwable t) t.printStackTrace();
    }

    public static void errorGenericConfig(MythicLineConfig config, String message) {
        error("Config error in '" + (config == null ? "?" : config.getLine()) + "': " + message);
    }

    public static void errorItemConfig(MythicItem item, MythicConfig config, String message) {
        error("Item " + (item == null ? "?" : item.getInternalName()) + " ("
                + (config == null || config.getFile() == null ? "?" : config.getFile().getPath()) + "): " + message);
    }
}
