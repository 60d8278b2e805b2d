// Stand-in for the server API (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBreakEvent;
import standin.items.Texts;

/**
 * An online player. Everything sent to it (messages, sounds, resource packs) is recorded so
 * tests can read it back.
 */
public class Player extends HumanEntity implements Audience {

    /** One resource pack offer sent to the player. */
    public record SentResourcePack(String url, String hash, String prompt, boolean required) {
    }

    /** One sound played to the player. */
    public record PlayedSound(Location location, String sound, float volume, float pitch) {
    }

    private final List<String> messages = new ArrayList<>();
    private final List<SentResourcePack> resourcePacks = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private boolean online = true;
    private boolean sneaking;
    private int inventoryUpdates;

    public Player(String name, Location location) {
        super(name, location);
    }

    public boolean isOnline() { return online && isValid(); }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override
    public void sendMessage(Component message) { messages.add(Texts.plain(message)); }

    /** Every message sent so far, as plain text. */
    public List<String> getReceivedMessages() { return Collections.unmodifiableList(messages); }

    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(new PlayedSound(location == null ? null : location.clone(), sound, volume, pitch));
    }

    public void setResourcePack(String url) { resourcePacks.add(new SentResourcePack(url, null, null, false)); }

    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        resourcePacks.add(new SentResourcePack(url, hash == null ? null : HexFormat.of().formatHex(hash), prompt, force));
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        String prompt = request.prompt() == null ? null : Texts.plain(request.prompt());
        for (ResourcePackInfo info : request.packs()) {
            resourcePacks.add(new SentResourcePack(info.uri().toString(), info.hash(), prompt, request.required()));
        }
    }

    /** Every resource pack sent to this player, in order. */
    public List<SentResourcePack> getSentResourcePacks() { return Collections.unmodifiableList(resourcePacks); }

    /** The client re-syncs its inventory; the stand-in counts the requests. */
    public void updateInventory() { inventoryUpdates++; }

    /**
     * Breaks the block as if mined: fires {@link BlockBreakEvent}, then clears it unless cancelled
     * and, when the event still drops items, drops what the block gives.
     */
    public boolean breakBlock(Block block) {
        if (block == null || block.getType().isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (event.isDropItems()) block.breakNaturally();
        else block.setType(Material.AIR);
        return true;
    }

    @Override
    public String toString() { return "Player{" + getName() + "}"; }
}
