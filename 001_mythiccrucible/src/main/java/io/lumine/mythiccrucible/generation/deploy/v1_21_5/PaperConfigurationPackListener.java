/*
 * Holds each player's configuration phase open until that player's pack request is settled.
 * onConfigure blocks its event thread on a per-player CompletableFuture kept in the pending map.
 * That future is completed by the pack callback on a final status, by onClose on disconnect, by a
 * newer configure for the same UUID, or by the error path. The pending map is the only state these
 * handlers share, and each path removes the entry before completing it.
 */
package io.lumine.mythiccrucible.generation.deploy.v1_21_5;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Sends the resource pack during the Configuration phase on Paper 1.21.5.
 * Tracks one pending pack request per player until the client responds or disconnects.
 */
public class PaperConfigurationPackListener implements Listener {

    private final PackDispatcher dispatcher;
    /**
     * Keyed by profile UUID. It is written from the configure handler, the pack callback and the
     * close handler, hence the concurrent map.
     */
    private final ConcurrentHashMap<UUID, CompletableFuture<Void>> pending = new ConcurrentHashMap<>();

    public PaperConfigurationPackListener(PackDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @EventHandler
    public void onConfigure(AsyncPlayerConnectionConfigureEvent event) {
        String packURL = this.dispatcher.getPackURL();
        byte[] hash = this.dispatcher.getHash();
        // Until the dispatcher has both a URL and a hash, players configure without a pack and
        // nothing is tracked.
        if (packURL == null || hash == null) return;

        PlayerConfigurationConnection connection = event.getConnection();
        UUID playerId = connection.getProfile().getId();
        if (playerId == null) return;

        // A repeated configure for the same UUID releases the thread still waiting on the earlier
        // future before a new future takes its place.
        CompletableFuture<Void> old = this.pending.remove(playerId);
        if (old != null) {
            old.complete(null);
        }

        var future = new CompletableFuture<Void>();
        this.pending.put(playerId, future);

        try {
            String hashHex = bytesToHex(hash);
            // The pack id is a name-based UUID derived from the hash bytes, so identical packs
            // keep the same id and a changed pack gets a new one.
            UUID packUUID = UUID.nameUUIDFromBytes(hash);
            Component prompt = MiniMessage.miniMessage().deserialize(dispatcher.getPrompt());
            // replace(true) asks the client to drop previously applied packs in favour of this
            // one, and required follows the dispatcher's force flag.
            ResourcePackRequest request = ResourcePackRequest.resourcePackRequest()
                    .required(this.dispatcher.isForce())
                    .replace(true)
                    .prompt(prompt)
                    .packs(
                            ResourcePackInfo.resourcePackInfo(
                                    packUUID,
                                    URI.create(packURL + "?hash=" + hashHex),
                                    hashHex
                            )
                    )
                    .callback((uuid, status, audience) -> {
                        // Only a final status ends the wait; intermediate statuses leave the
                        // future pending.
                        if (!status.intermediate()) {
                            CompletableFuture<Void> pendingFuture = this.pending.remove(playerId);
                            if (pendingFuture != null) pendingFuture.complete(null);
                        }
                    })
                    .build();

            connection.getAudience().sendResourcePacks(request);
            // This has no timeout, so the connection stays in configuration until the callback, a
            // disconnect or a newer configure completes the future.
            future.join();
        } catch (Throwable ex) {
            // On any failure the entry is dropped and the future completed, so the player proceeds
            // without the pack.
            this.pending.remove(playerId);
            future.complete(null);
            Bukkit.getLogger().log(Level.SEVERE, "Failed to send resource pack during configuration phase", ex);
        }
    }

    @EventHandler
    public void onClose(PlayerConnectionCloseEvent event) {
        CompletableFuture<Void> future = this.pending.remove(event.getPlayerUniqueId());
        if (future != null) future.complete(null);
    }

    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned: 10
        // gives "0a" and -1 gives "ff".
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

}
