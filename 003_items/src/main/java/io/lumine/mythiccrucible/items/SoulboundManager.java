/*
 * Keeps Crucible items across player death. On death it filters the drop list and moves
 * keep-on-death items into a per-player cache. On respawn it gives the cached stacks back to the
 * player's inventory. The constructor calls load, which subscribes both handlers at HIGH priority
 * and binds them to this module. The cache is the only state the two handlers share, and it is
 * keyed by player UUID.
 */
package io.lumine.mythiccrucible.items;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythiccrucible.MythicCrucible;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

public class SoulboundManager extends ReloadableModule<MythicCrucible> {
    private final ItemManager itemManager;
    /**
     * Maps a player's UUID to the stacks held between death and respawn. The first kept item of a
     * death creates the entry, and respawn removes it whole. If the player dies again before
     * respawning, the new items are added to the same list.
     */
    private final Map<UUID, List<ItemStack>> deathCache = Maps.newConcurrentMap();

    public SoulboundManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        Events.subscribe(PlayerDeathEvent.class, EventPriority.HIGH)
                .handler(this::onPlayerDeath)
                .bindWith(this);

        Events.subscribe(PlayerRespawnEvent.class, EventPriority.HIGH)
                .handler(this::onPlayerRespawn)
                .bindWith(this);
    }

    @Override
    public void unload() {

    }

    private void onPlayerDeath(PlayerDeathEvent event) {
        // removeIf takes a stack out of the drop list whenever the lambda returns true. Stacks
        // that are not Crucible items return false and drop as normal.
        event.getDrops().removeIf(item -> {
            Optional<CrucibleItem> citem = this.itemManager.getItem(item);
            if (citem.isPresent()) {
                // If keep on death is enabled
                if (!event.getKeepInventory() && citem.get().isKeepOnDeath()) {
                    // Check for permission to keep on death
                    if (citem.get().getPermission().isPresent() &&
                            !event.getEntity().hasPermission(citem.get().getPermission().get())) {
                        // A keep-on-death item whose permission the player lacks is turned to air
                        // and removed, so it neither drops nor comes back on respawn.
                        item.setType(Material.AIR);
                        return true;
                    }

                    // Persist to cache
                    deathCache.putIfAbsent(event.getEntity().getUniqueId(), Lists.newArrayList());

                    // Once the stack is in the cache, returning true keeps it from also dropping
                    // on the ground.
                    deathCache.get(event.getEntity().getUniqueId()).add(item);
                    return true;
                }

                // This runs when the inventory is kept anyway or the item is not keep-on-death.
                // Destroy items are turned to air but stay in the list, because the lambda returns
                // false. Prevent-dropping items are removed from the drops without being cached,
                // so they are lost.
                if (citem.get().isDestroy() || citem.get().destroyOnDrop()) {
                    item.setType(Material.AIR);
                }
                else {
                    if (citem.get().preventDropping()) {
                        return true;
                    }
                }
            }

            return false;
        });
    }

    private void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        if (deathCache.containsKey(player.getUniqueId())) {
            // remove both clears the entry and returns the list, so each cached stack is handed
            // back only once.
            deathCache.remove(player.getUniqueId())
                    .forEach(item -> player.getInventory().addItem(item));
        }
    }
}
