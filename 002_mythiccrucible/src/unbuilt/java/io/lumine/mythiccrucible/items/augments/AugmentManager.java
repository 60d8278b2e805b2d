/*
 * Loads augment types from the augments.yml of each pack and lets a player socket an augment item
 * into another item by left-clicking that item while holding the augment on the cursor. The click
 * handler finds a free slot on the target whose declared type matches the augment's type. It
 * writes the augment's internal name into the target's persistent data. It also adds the augment's
 * rolled stat modifiers to the item's stored stat totals and keeps a copy per slot, so
 * removeAugmentStats can later subtract exactly those values. The slot map, the filled-slot map
 * and the per-slot stat map are all keyed by the same slot UUID.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.config.properties.types.NodeListProp;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class AugmentManager extends ReloadableModule<MythicCrucible> {
    private final ItemManager itemManager;
    /**
     * Keyed by node name. The first definition of a key wins because registerAugmentType skips
     * keys already present, so the same node in a later pack is ignored.
     */
    private final Map<String, AugmentType> augmentTypes = Maps.newConcurrentMap();

    public AugmentManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);

        this.itemManager = itemManager;
        // Types are loaded right away, so itemManager has to be assigned first for the click
        // handler to use it.
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // Packs are visited in the pack manager's order, which decides which pack wins when two
        // packs define the same node name.
        for (var pack : MythicBukkit.inst().getPackManager().getPacks()) {
            File file = pack.getPackFile("augments.yml");
            if (!file.exists()) {
                continue;
            }
            for (var node : NodeListProp.getNodes(file)) {
                registerAugmentType(file, node);
            }
        }
        // The click listener is bound to this module, so each load call adds a subscription whose
        // lifetime follows the module.
        Events.subscribe(InventoryClickEvent.class)
                .handler(this::onInventoryClick)
                .bindWith(this);
    }

    @Override
    public void unload() {
        augmentTypes.clear();
    }

    private void registerAugmentType(File file, String key) {
        if (augmentTypes.containsKey(key)) {
            return;
        }

        try {
            // The type is put in the map before initialize runs, so a node that is disabled, or
            // that throws during initialize, still stays registered. Callers should check
            // isEnabled.
            AugmentType augmentType = new AugmentType(file, key);
            if (augmentType != null) {
                augmentTypes.put(key, augmentType);
                augmentType.initialize(this);
            }
        } catch (Throwable ex) {
            MythicLogger.error("Failed to register augment type {0} in {1}", key, file.getAbsolutePath());
            ex.printStackTrace();
        }
    }

    public Optional<AugmentType> getAugmentType(String key) {
        return Optional.ofNullable(augmentTypes.get(key));
    }

    /**
     * Fires for a left-click swap, where the player clicks an occupied slot while holding an
     * augment on the cursor.
     */
    private void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getAction() == InventoryAction.SWAP_WITH_CURSOR)) {
            return;
        }
        if (!event.getClick().isLeftClick()) {
            return;
        }

        var augmentItem = event.getCursor();
        if (!isAugmentItem(event.getCursor())) {
            return;
        }

        // The AUGMENT marker alone is not enough: the cursor item must also resolve to a Crucible
        // item, because its gem data supplies the augment's type and stats.
        var maybeAugmentCrucibleItem = this.getItemManager().getItem(augmentItem);
        if (!maybeAugmentCrucibleItem.isPresent()) {
            return;
        }

        var augmentCrucibleItem = maybeAugmentCrucibleItem.get();
        var augmentType = augmentCrucibleItem.getGemData().getType();

        var clickedItem = event.getCurrentItem();
        if (clickedItem == null || !clickedItem.hasItemMeta()) {
            return;
        }
        var clickedMeta = clickedItem.getItemMeta();
        var clickedPdc = clickedMeta.getPersistentDataContainer();
        // Maps slot UUID to slot type name. An item without this map can't hold augments, so the
        // click is left to run normally.
        var slots = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, null);
        if (slots == null) {
            return;
        }
        // The click is cancelled only once the target can hold augments. From here on the vanilla
        // swap never happens, even if no slot is free.
        event.setCancelled(true);

        // Consume gem
        var player = (Player) event.getWhoClicked();
        // Maps filled slot UUID to the augment's internal name. The empty default means every slot
        // is free.
        var slotData = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, Maps.newLinkedHashMap());
        var foundSlot = getAvailableAugmentSlot(augmentType, slots, slotData);
        if (foundSlot == null) {
            // No free slot of the right type, so the cursor stack stays untouched and the player
            // only hears a refusal sound.
            player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
            return;
        }
        boolean success = applyAugment(player, augmentCrucibleItem, clickedPdc, foundSlot, slotData);
        // One augment is used per click: a stack of 3 on the cursor becomes 2.
        augmentItem.setAmount(augmentItem.getAmount() - 1);

        if (!success) {
            return;
        }

        // The persistent data was edited on clickedMeta, which is a copy, so the meta has to be
        // written back before the lore is rebuilt from the item.
        clickedItem.setItemMeta(clickedMeta);
        Optional<CrucibleItem> maybeCrucibleItem = getItemManager().getItem(clickedItem);
        if (maybeCrucibleItem.isPresent()) {
            // Lore is rebuilt only for items with a lore template. The player serves as both
            // caster and cause, so the new slot contents show up in the lore.
            if (maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                var aPlayer = BukkitAdapter.adapt(player);
                var caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
                var meta = new DropMetadataImpl(caster, aPlayer);
                maybeCrucibleItem.get().generateLore(meta, clickedItem);
            }

            // Runs for any recognised Crucible item, whether it has a lore template or not.
            MythicCrucible.inst().getProfileManager().updatePlayerArmor(player);
        }

        event.setCurrentItem(clickedItem);
    }

    private boolean isAugmentItem(ItemStack item) {
        if (item == null) {
            return false;
        }
        if (!item.hasItemMeta()) {
            return false;
        }
        var meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(ItemDataKeys.AUGMENT);
    }

    /**
     * Returns the first slot, in slot map order, whose type equals augmentType and that has no
     * entry in slotData, or null. Example: with slots {A:"Gem", B:"Gem"} and slotData {A:"Ruby"},
     * the result is B.
     */
    private UUID getAvailableAugmentSlot(String augmentType, HashMap<UUID, String> slots, HashMap<UUID, String> slotData) {
        UUID foundSlot = null;
        for (var possibleSlot : slots.entrySet()) {
            if (possibleSlot.getValue().equals(augmentType) && !slotData.containsKey(possibleSlot.getKey())) {
                foundSlot = possibleSlot.getKey();
                break;
            }
        }
        return foundSlot;
    }

    /**
     * Each PlaceholderDouble is rolled once, and that one value goes into both the item total and
     * the slot record. Example: an item with Damage ADDITIVE 5 and an augment rolling 3 ends with
     * a total of 8 and a slot record of 3.
     */
    private boolean applyAugment(Player player, CrucibleItem augmentItem, PersistentDataContainer pdc, UUID slot, LinkedHashMap<UUID, String> slotData) {
        var augmentData = augmentItem.getGemData();
        slotData.put(slot, augmentItem.getMythicItem().getInternalName());
        // The filled-slot map is written whether or not the augment carries stats.
        pdc.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, slotData);

        if (!augmentData.getStats().isEmpty()) {
            augmentData.getStats();
            LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);
            if (itemAugmentStats == null) {
                itemAugmentStats = new LinkedHashMap<>();
            }

            HashMap<String, HashMap<String, Double>> stats;
            if (pdc.has(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS)) {
                stats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
            } else {
                stats = new LinkedHashMap<>();
            }

            Map<String, Map<StatModifierType, PlaceholderDouble>> statsToRoll = augmentData.getStats();
            LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = new LinkedHashMap<>();
            for (var entry : statsToRoll.entrySet()) {
                String statName = entry.getKey();
                Map<StatModifierType, PlaceholderDouble> modifiers = entry.getValue();

                // A new map is created for stats the item lacks, which is why it is put back
                // afterwards.
                HashMap<String, Double> statMap = stats.getOrDefault(statName, new HashMap<>());
                LinkedHashMap<String, Double> augmentStatMap = statsFromAugment.getOrDefault(statName, new LinkedHashMap<>());
                for (var modifierEntry : modifiers.entrySet()) {
                    // The modifier type is stored as its string form, the same key
                    // removeAugmentStats later looks up.
                    var modifierType = modifierEntry.getKey().toString();
                    var value = modifierEntry.getValue().get();
                    statMap.put(modifierType, statMap.getOrDefault(modifierType, 0D) + value);
                    augmentStatMap.put(modifierType, value);
                }
                stats.put(statName, statMap);
                statsFromAugment.put(statName, augmentStatMap);
            }

            // The record for this slot replaces any earlier record under the same UUID.
            itemAugmentStats.put(slot, statsFromAugment);
            pdc.set(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS, itemAugmentStats);
            pdc.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, stats);
        }

        player.playSound(player.getLocation(), "block.amethyst_cluster.place", 1f, 1.5f);
        return true;
    }

    /**
     * Examines only the first slot whose declared type equals augmentType. If that slot is empty
     * the result is empty, even when a later slot of the same type is filled. Otherwise the result
     * is the removed augment's internal name.
     */
    private Optional<String> removeAugment(ItemStack item, String augmentType) {
        if (item == null) {
            return Optional.empty();
        }
        if (!item.hasItemMeta()) {
            return Optional.empty();
        }

        var meta = item.getItemMeta();
        var data = meta.getPersistentDataContainer();
        LinkedHashMap<UUID, String> augmentSlots = data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        if (augmentSlots == null) {
            return Optional.empty();
        }

        LinkedHashMap<UUID, String> augmentSlotData = data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
        if (augmentSlotData == null) {
            return Optional.empty();
        }

        int slot = 0;
        UUID augmentId = null;
        for (var entry : augmentSlots.entrySet()) {
            if (entry.getValue().equals(augmentType)) {
                augmentId = entry.getKey();
                break;
            }
        }
        if (augmentId == null) {
            return Optional.empty();
        }

        var removedData = augmentSlotData.remove(augmentId);
        if (removedData == null) {
            return Optional.empty();
        }

        augmentSlotData.remove(augmentId);
        data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
        // Stats are subtracted through the slot UUID, so they only match if applyAugment recorded
        // them under that same slot.
        removeAugmentStats(data, augmentId);
        // Needed because every change above was made on a copy of the meta.
        item.setItemMeta(meta);

        return Optional.of(removedData);
    }

    /**
     * Subtracts the slot's recorded values from the item totals. Example: a total of 8 minus a
     * record of 3 leaves 5. A total of 3 minus 3 is exactly 0, so that modifier is dropped, and
     * the stat goes too once it has no modifiers left. Missing maps count as nothing to remove,
     * and every path returns true.
     */
    private boolean removeAugmentStats(PersistentDataContainer pdc, UUID slot) {
        LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);
        if (itemAugmentStats == null) {
            return true;
        }

        LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = itemAugmentStats.get(slot);
        if (statsFromAugment == null) {
            return true;
        }

        HashMap<String, HashMap<String, Double>> stats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
        if (stats == null) {
            stats = new LinkedHashMap<>();
        }

        for (var statEntry : statsFromAugment.entrySet()) {
            String statName = statEntry.getKey();
            LinkedHashMap<String, Double> augmentStatMap = statEntry.getValue();
            HashMap<String, Double> statMap = stats.get(statName);
            if (statMap == null) {
                continue;
            }

            for (var modifierEntry : augmentStatMap.entrySet()) {
                var modifierType = modifierEntry.getKey();
                var value = modifierEntry.getValue();
                var currentValue = statMap.get(modifierType);
                if (currentValue == null) {
                    continue;
                }
                var newValue = currentValue - value;
                // This is an exact double comparison, so a result such as 0.1+0.2-0.3 stays stored
                // as a tiny nonzero value.
                if (newValue == 0) {
                    statMap.remove(modifierType);
                } else {
                    statMap.put(modifierType, newValue);
                }
            }

            if (statMap.isEmpty()) {
                stats.remove(statName);
            } else {
                stats.put(statName, statMap);
            }
        }

        itemAugmentStats.remove(slot);
        pdc.set(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS, itemAugmentStats);
        pdc.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, stats);
        return true;
    }

    public ItemManager getItemManager() {
        return itemManager;
    }

    /**
     * Returns the live registry map itself, so changes made by callers change the registered
     * types.
     */
    public Map<String, AugmentType> getAugmentTypes() {
        return augmentTypes;
    }
}
