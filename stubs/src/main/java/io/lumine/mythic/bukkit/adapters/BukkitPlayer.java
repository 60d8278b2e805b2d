// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.adapters.AbstractPlayer;
import org.bukkit.entity.Player;

/** A player seen through the host's adapter layer. */
public class BukkitPlayer extends BukkitEntity implements AbstractPlayer {
    private final Player player;

    public BukkitPlayer(Player player) {
        super(player);
        this.player = player;
    }

    @Override
    public boolean isOnline() {
        return player.isOnline();
    }
}
