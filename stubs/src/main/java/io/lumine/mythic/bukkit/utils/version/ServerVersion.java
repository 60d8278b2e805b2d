// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.version;

import org.bukkit.Bukkit;

/** The running server's game version and flavour. */
public final class ServerVersion {

    private ServerVersion() {
    }

    public static MinecraftVersion get() {
        return MinecraftVersion.parse(Bukkit.getServer().getMinecraftVersion());
    }

    public static boolean isAfterOrEq(MinecraftVersion version) {
        return get().isAfterOrEq(version);
    }

    public static boolean isBefore(MinecraftVersion version) {
        return get().isBefore(version);
    }

    public static boolean isBeforeOrEq(MinecraftVersion version) {
        return get().isBeforeOrEq(version);
    }

    /** True when the server offers Paper's API (its event classes are present). */
    public static boolean isPaper() {
        try {
            Class.forName("com.destroystokyo.paper.event.player.PlayerJumpEvent", false, ServerVersion.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
