// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.util.List;

/** Player helpers. */
public final class Players {

    private Players() {
    }

    /** A snapshot of the online players. */
    public static List<Player> all() {
        return List.copyOf(Bukkit.getOnlinePlayers());
    }
}
