// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.particles;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Particle effects. The stand-in server draws nothing, so each effect sent to a player is kept
 * in a record (getSent) that a run or a test can read.
 */
public enum Particle {
    VILLAGER_ANGRY;

    /** One particle sent to one player at one place. */
    public record Sent(Particle particle, Player player, Location location, int amount) {
    }

    private static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<>());

    public Builder create() {
        return new Builder(this);
    }

    public static final class Builder {
        private final Particle particle;
        private Location location;
        private int amount = 1;

        private Builder(Particle particle) {
            this.particle = particle;
        }

        public Builder at(Location location) {
            this.location = location.clone();
            return this;
        }

        public void send(Player player) {
            if (location == null) throw new IllegalStateException("No location set for " + particle);
            synchronized (SENT) {
                if (SENT.size() >= 1000) SENT.remove(0);
                SENT.add(new Sent(particle, player, location, amount));
            }
        }
    }
}
