// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Levels of players per level key (e.g. a class or a skill); set by whatever provides them. */
public class PlayerLevelProvider {
    private final Map<String, Integer> levels = new ConcurrentHashMap<>();

    private static String key(UUID player, String key) {
        return player + "/" + (key == null ? "" : key.toLowerCase());
    }

    public int getPlayerLevel(UUID player, String key) {
        return levels.getOrDefault(key(player, key), 0);
    }
}
