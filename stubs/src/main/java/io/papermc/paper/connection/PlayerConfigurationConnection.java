// Stand-in for io.papermc.paper.connection.PlayerConfigurationConnection (Bukkit/Paper server), written from the plug-in's calls.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.resource.ResourcePackStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A connection in the configuration phase (before the player joins). Resource packs sent to its
 * audience are recorded; {@link #respond} plays the client's answer back to each request's callback.
 */
public class PlayerConfigurationConnection {
    private final PlayerProfile profile;
    private final List<ResourcePackRequest> sent = new ArrayList<>();
    private final Audience audience = new Audience() {
        @Override
        public void sendResourcePacks(ResourcePackRequest request) {
            synchronized (sent) {
                sent.add(request);
                sent.notifyAll();
            }
        }
    };

    public PlayerConfigurationConnection(PlayerProfile profile) {
        this.profile = profile;
    }

    public PlayerConfigurationConnection(UUID id, String name) {
        this(new PlayerProfile(id, name));
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    public Audience getAudience() {
        return audience;
    }

    /** Every resource pack request sent so far. */
    public List<ResourcePackRequest> getSentResourcePacks() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Waits until at least count requests were sent (or the time is up); true when they were. */
    public boolean awaitResourcePacks(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (sent) {
            while (sent.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                sent.wait(left);
            }
            return true;
        }
    }

    /** The client answers every pack of every request sent so far with the status. */
    public void respond(ResourcePackStatus status) {
        for (ResourcePackRequest request : getSentResourcePacks()) {
            for (ResourcePackInfo info : request.packs()) {
                request.callback().packEventReceived(info.id(), status, audience);
            }
        }
    }
}
