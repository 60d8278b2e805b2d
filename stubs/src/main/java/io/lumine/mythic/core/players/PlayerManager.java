// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.players;

import io.lumine.mythic.api.adapters.AbstractPlayer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The host's player profiles, made when first asked for an online player. */
public class PlayerManager {
    private final Map<UUID, PlayerData> profiles = new ConcurrentHashMap<>();
    private final PlayerLevelProvider levelProvider = new PlayerLevelProvider();

    public PlayerManager() {
    }

    /** Drops the profiles of players who are no longer online. */
    public void load() {
        profiles.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
    }

    public Optional<PlayerData> getProfile(UUID id) {
        PlayerData data = profiles.get(id);
        if (data != null) return Optional.of(data);
        Player p = Bukkit.getPlayer(id);
        return p == null ? Optional.empty() : Optional.of(getProfile(p));
    }

    public PlayerData getProfile(Player player) {
        return profiles.computeIfAbsent(player.getUniqueId(), id -> new PlayerData(player));
    }

    public Optional<PlayerData> getProfile(AbstractPlayer player) {
        return player.getBukkitEntity() instanceof Player p ? Optional.of(getProfile(p)) : Optional.empty();
    }

    public ProfilePromise awaitProfile(Player player) {
        return new ProfilePromise(Optional.of(getProfile(player)));
    }

    public PlayerLevelProvider getPlayerLevelProvider() {
        return levelProvider;
    }
}
