/*
 * Loads augment types from every pack file of the augment config type, registering one type per
 * node in a concurrent map keyed by node name. It then binds a single Paper or Spigot listener for
 * that load. `unload` only clears the types, so the next `load` registers every node again.
 * `removeAllAugments` empties the filled sockets stored in an item's persistent data and calls
 * `removeAugmentStats` for each one, which subtracts that socket's recorded stat contributions
 * from the item's stat map. All the edits go to the meta's container and reach the item only when
 * the meta is set back.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Maps;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.config.properties.types.NodeListProp;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
import io.lumine.mythic.core.constants.ConfigFileType;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class AugmentManager extends ReloadableModule<MythicCrucible> {

    /**
     * Handed to each listener that `load` creates.
     */
    @Getter private final ItemManager itemManager;

    /**
     * Keyed by config node name; a concurrent map, so lookups from listeners can run while a
     * reload clears and refills it.
     */
    @Getter private final Map<String, AugmentType> augmentTypes;
    /**
     * Holds the listener bound by the latest `load`.
     */
    @Getter private AugmentAdapter listener;

    public AugmentManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.augmentTypes = Maps.newConcurrentMap();
        this.itemManager = itemManager;
        // Loading in the constructor makes types and the listener available as soon as the manager
        // exists.
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        for(File file : MythicBukkit.inst().getPackManager().getFiles(ConfigFileType.AUGMENT)) {
            // Node names are global across files, so on a clash the file listed first wins and
            // later nodes of that name are skipped.
            for(String node : NodeListProp.getNodes(file)) {
                this.registerAugmentType(file, node);
            }
        }

        // Newer Paper servers get the Paper listener, everything else falls back to the Spigot one.
        // The listener is bound to this module, so a reload closes it before replacing it.
        if(ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
            listener = bind(new AugmentListener(itemManager, this, plugin));
        } else {
            listener = bind(new AugmentListenerSpigot(itemManager, this, plugin));
        }
    }

    @Override
    public void unload() {
        // Only the types are cleared; the listener is closed with this module's bindings. Clearing
        // is needed for a reload, since existing keys would otherwise be skipped.
        this.augmentTypes.clear();
    }

    private void registerAugmentType(File file, String key) {
        // For example, if two files both define `Gem`, only the first is kept and the second is
        // ignored without a log entry.
        if(this.augmentTypes.containsKey(key))
            return;

        // `Throwable` is caught so one broken node is logged and the loop goes on with the
        // remaining nodes.
        try {
            final AugmentType augmentType = new AugmentType(file, key);
            if(augmentType != null) {
                // The type is stored before `initialize` runs, so if `initialize` throws, it stays
                // registered in whatever state it reached.
                this.augmentTypes.put(key, augmentType);
                augmentType.initialize(this);
            }
        } catch (Throwable ex) {
            MythicLogger.error("Failed to register augment type {0} in {1}", key, file.getAbsolutePath());
            ex.printStackTrace();
        }
    }

    public Optional<AugmentType> getAugmentType(String key) {
        // An unknown key gives an empty Optional rather than null.
        return Optional.ofNullable(this.augmentTypes.get(key));
    }

    /**
     * @param item The item to remove augments from
     * @return A list of deleted augments
     */
    public List<String> removeAllAugments(ItemStack item) {
        // The item is left untouched and nothing is reported when there is no meta, slot map or
        // data map.
        if(item == null || !item.hasItemMeta()) {
            return Collections.emptyList();
        }

        final ItemMeta itemMeta = item.getItemMeta();
        final PersistentDataContainer data = itemMeta.getPersistentDataContainer();
        // Maps a socket UUID to its augment type name; `PDC_AUGMENT_DATA` maps the same UUIDs to
        // the stored augment data of filled sockets.
        final LinkedHashMap<UUID, String> augmentSlots = data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);

        if(augmentSlots == null) {
            return Collections.emptyList();
        }

        final LinkedHashMap<UUID, String> augmentSlotData = data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);

        if(augmentSlotData == null) {
            return Collections.emptyList();
        }

        final List<String> removedAugmentsSummary = new ArrayList<>();
        // IDs are collected here and removed after the loop, because removing from `augmentSlots`
        // while iterating its entry set would throw ConcurrentModificationException.
        final List<UUID> slotsToRemove = new ArrayList<>();

        for(Map.Entry<UUID, String> entry : augmentSlots.entrySet()) {
            final UUID augmentId = entry.getKey();
            final String augmentType = entry.getValue();

            // Unfilled
            if(!augmentSlotData.containsKey(augmentId)) {
                continue;
            }

            // Filled
            final String removedData = augmentSlotData.remove(augmentId);
            if (removedData != null) {
                removedAugmentsSummary.add(removedData);
            }

            // A filled socket is removed entirely, not just emptied. For example, slots `{A:Gem,
            // B:Gem}` with data `{A:"ruby"}` return `["ruby"]` and leave slots `{B:Gem}` and data
            // `{}`.
            slotsToRemove.add(augmentId);
            // Writes straight to the same container, which is saved with the meta below.
            this.removeAugmentStats(data, augmentId);
        }

        for(var augmentId : slotsToRemove) {
            augmentSlots.remove(augmentId);
        }

        // Both maps are written back even when nothing was filled, which leaves them unchanged in
        // that case.
        data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);
        data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);

        // Apply changes to item
        item.setItemMeta(itemMeta);

        return removedAugmentsSummary;
    }

    /**
     * Always returns true; a missing stats record for the slot just means there is nothing to
     * subtract. The record maps slot, then stat name, then modifier type, to the amount that
     * augment added.
     */
    public boolean removeAugmentStats(PersistentDataContainer pdc, UUID slot) {
        final LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);

        if(itemAugmentStats == null) {
            return true;
        }

        final LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = itemAugmentStats.get(slot);

        if (statsFromAugment == null) {
            return true;
        }

        // The item's combined stats: stat name, then modifier type, then total amount.
        HashMap<String, HashMap<String, Double>> stats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);

        if(stats == null) {
            // With no stat map, every lookup below misses, so only the slot's record is dropped
            // and an empty map is written.
            stats = new LinkedHashMap<>();
        }

        // foreach stat
        for(Map.Entry<String, LinkedHashMap<String, Double>> statEntry : statsFromAugment.entrySet()) {
            final String statName = statEntry.getKey();
            final LinkedHashMap<String, Double> augmentStatMap = statEntry.getValue();
            final HashMap<String, Double> statMap;

            if((statMap = stats.get(statName)) == null) {
                // A stat the item no longer has is skipped, and its amounts are not subtracted
                // anywhere else.
                continue;
            }

            for(Map.Entry<String, Double> modifierEntry : augmentStatMap.entrySet()) {
                final String modifierType = modifierEntry.getKey();
                final Double value = modifierEntry.getValue();
                final Double currentValue = statMap.get(modifierType);

                if(currentValue == null) {
                    continue;
                }

                // For example, a current ADD of 10 minus an augment's 4 stores 6; if the augment
                // added 10, the result is exactly 0 and the modifier is removed.
                final Double newValue = currentValue - value;

                if(newValue == 0) {
                    statMap.remove(modifierType);
                    continue;
                }

                statMap.put(modifierType, newValue);
            }

            // A stat left with no modifiers is removed, so no empty entries pile up.
            if(statMap.isEmpty()) {
                stats.remove(statName);
                continue;
            }

            stats.put(statName, statMap);
        }

        // Dropping the slot's record means a second call for the same slot finds nothing and
        // cannot subtract twice.
        itemAugmentStats.remove(slot);
        pdc.set(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS, itemAugmentStats);
        pdc.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, stats);
        return true;
    }
}
