// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.players;

import io.lumine.mythic.bukkit.MythicBukkit;
import org.bukkit.Bukkit;

import java.util.Optional;
import java.util.function.Consumer;

/** A profile that becomes available later; callbacks run on the main thread on the next tick. */
public class ProfilePromise {
    private final Optional<PlayerData> value;

    ProfilePromise(Optional<PlayerData> value) {
        this.value = value;
    }

    public void thenAcceptSync(Consumer<Optional<PlayerData>> callback) {
        MythicBukkit host = MythicBukkit.inst();
        if (host != null && host.isEnabled()) Bukkit.getScheduler().runTask(host, () -> callback.accept(value));
        else callback.accept(value);
    }
}
