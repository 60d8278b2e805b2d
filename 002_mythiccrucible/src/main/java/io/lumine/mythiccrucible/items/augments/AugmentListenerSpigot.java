/*
 * Turns a left-click swap of a cursor item onto another inventory item into one of three edits on
 * the clicked item's persistent data: stripping augments, adding a typed socket, or filling a free
 * socket with an augment. Sockets are stored as a map from random UUID to socket type. Filled
 * sockets are a map from the same UUID to the augment's internal item name. Each filled slot's own
 * stat values are kept beside a summed item stat map, so applying adds into that sum and removing
 * subtracts the same numbers back out. After a successful edit, lore is regenerated and a player
 * armor refresh is scheduled 5 ticks later.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.drops.DropMetadataImpl;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class AugmentListenerSpigot extends ReloadableModule<MythicCrucible> implements AugmentAdapter {
    private final ItemManager itemManager;

    @Getter
    private final AugmentManager augmentManager;

    /**
     * Calls load straight away, so the click subscription exists as soon as the module is
     * constructed.
     */
    public AugmentListenerSpigot(ItemManager itemManager, AugmentManager manager, MythicCrucible plugin) {
        super(plugin, false);

        this.itemManager = itemManager;
        this.augmentManager = manager;

        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // The subscription is bound to this module, which ties the handler's lifetime to the
        // module's own.
        Events.subscribe(InventoryClickEvent.class)
                .handler(this::onInventoryClick)
                .bindWith(this);
    }

    public void unload() {
    }

    /**
     * Only a left-click SWAP_WITH_CURSOR with an augment-marked cursor item that resolves to a
     * Crucible item gets past the guards. The remover branch is checked first and always returns,
     * and the socket and augment branches follow it.
     */
    private void onInventoryClick(InventoryClickEvent event) {
        if (event.getAction() != InventoryAction.SWAP_WITH_CURSOR) return;
        if (!event.getClick().isLeftClick()) return;
        ItemStack augmentItem = event.getCursor();
        if(!isAugmentItem(event.getCursor())) return;

        Optional<CrucibleItem> maybeAugmentCrucibleItem = getItemManager().getItem(augmentItem);
        if (!maybeAugmentCrucibleItem.isPresent()) return;
        CrucibleItem augmentCrucibleItem = maybeAugmentCrucibleItem.get();



        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null) return;

        // Items without meta get a fresh meta from the item factory, so the socket and augment
        // branches have a container to write into; their edits reach the item only when this meta
        // is passed back through setItemMeta.
        ItemMeta clickedMeta;
        if (!clickedItem.hasItemMeta()) {
            clickedMeta = Bukkit.getItemFactory().getItemMeta(clickedItem.getType());
        } else {
            clickedMeta = clickedItem.getItemMeta();
        }

        Player player = (Player) event.getWhoClicked();

        PersistentDataContainer clickedPdc = clickedMeta.getPersistentDataContainer();

        final AbstractPlayer aPlayer = BukkitAdapter.adapt(player);
        final SkillCaster caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
        // The conditions below are evaluated against the clicking player as caster and target. The
        // clicked item is exposed under the "item" key so that conditions can inspect it.
        final SkillMetadataImpl skillMetadata = new SkillMetadataImpl(SkillTriggers.API, caster, aPlayer);
        skillMetadata.setOrigin(aPlayer.getLocation());
        skillMetadata.setMetadata("item", clickedItem);


        // Remover branch: the first failing condition plays a refusal sound and returns without
        // cancelling the event.
        if (augmentCrucibleItem.getAugmentationRemoverData() != null) {
            AugmentRemoverItemContext removerData = augmentCrucibleItem.getAugmentationRemoverData();
            for (SkillCondition condition : removerData.getConditions()) {
                if (!condition.evaluateCaster(skillMetadata)) {
                    player.playSound(player.getLocation(), "entity.villager.no", 1F, 1.5F);
                    return;
                }
            }
            // removeAugment edits and commits its own copy of the item's meta, so clickedMeta is
            // not involved in this branch.
            List<String> removedAugments = removeAugment(clickedItem, removerData);
            for( String removedAugment : removedAugments) {
                // Cancelling sits inside the loop, so a remover that pulls nothing out leaves the
                // event uncancelled and the normal swap goes ahead.
                event.setCancelled(true);
                CrucibleItem clickedCrucibleItem = ((MythicCrucible) getPlugin()).getItemManager().getItem(clickedItem).orElse(null);



                Optional<CrucibleItem> removedItem = ((MythicCrucible) getPlugin()).getItemManager().getItem(removedAugment);
                if (removedItem.isPresent()) {
                    CrucibleItem removedCrucibleItem = removedItem.get();
                    // When the remover returns augments, one fresh stack is generated per removed
                    // name. Whatever addItem reports as leftover is dropped at the player's feet,
                    // owned by the player and blocked from mob pickup.
                    if (removerData.getReturnAugment()) {
                        AbstractItemStack stack = removedCrucibleItem.getMythicItem().generateItemStack(1);
                        player.getInventory().addItem(BukkitAdapter.adapt(stack)).entrySet().forEach(dropEntry ->
                                player.getWorld().dropItem(player.getLocation(), dropEntry.getValue(), (droppedItem) -> {
                                    droppedItem.setOwner(player.getUniqueId());
                                    droppedItem.setCanMobPickup(false);
                                }));
                    }
                }

            }
            // Follow-up work runs only if something was removed: lore refresh, optional
            // consumption of one remover, sound, and the delayed armor refresh.
            if(!removedAugments.isEmpty()) {
                Optional<CrucibleItem> maybeCrucibleItem = this.getItemManager().getItem(clickedItem);
                if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    DropMetadataImpl meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }
                if(removerData.getConsumeItem()) {
                    // Takes exactly one remover from the cursor stack, e.g. 3 becomes 2. The stack
                    // is written back through setCursor because the event was cancelled.
                    augmentItem.setAmount(augmentItem.getAmount() - 1);
                    event.setCursor(augmentItem);
                }
                player.playSound(player.getLocation(), "block.vault.eject_item", 1F, 1.5F);
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible) getPlugin()).getProfileManager().updatePlayerArmor(player);
                }, 5);
            }
            // Returning here keeps an item with remover data from also being treated as a socket
            // or an augment.
            return;
        }

        // Socket branch: conditions gate it the same way, then addAugmentSlot decides whether the
        // per-type maximum still allows one more socket.
        if (augmentCrucibleItem.getAugmentationSocketData() != null) {
            AugmentSocketItemContext socketData = augmentCrucibleItem.getAugmentationSocketData();
            socketData.getType();
            for (SkillCondition condition : socketData.getConditions()) {
                if(!condition.evaluateCaster(skillMetadata)) {
                    player.playSound(player.getLocation(), "entity.villager.no", 1F, 1.5F);
                    return;
                }
            }

            if (addAugmentSlot(player, augmentCrucibleItem, clickedPdc)) {
                // addAugmentSlot only wrote into clickedPdc, and this setItemMeta is what commits
                // the new socket to the item.
                clickedItem.setItemMeta(clickedMeta);
                event.setCancelled(true);
                augmentItem.setAmount(augmentItem.getAmount() - 1);
                Optional<CrucibleItem>  maybeCrucibleItem = this.getItemManager().getItem(clickedItem);
                if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    DropMetadataImpl meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible) getPlugin()).getProfileManager().updatePlayerArmor(player);
                }, 5);
            } else {
                // Reached when the item already holds the maximum number of sockets of this type.
                player.playSound(player.getLocation(), "entity.villager.no", 1F, 1.5F);
            }
        }

        // Augment branch: a clicked item with no socket map at all is ignored, and the swap
        // proceeds normally.
        if (augmentCrucibleItem.getAugmentData() != null) {
            HashMap<UUID, String> slots = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, null);
            if (slots == null) return;
            // Cancelling happens before the conditions, so once the target has sockets the swap is
            // blocked even when a condition then refuses.
            event.setCancelled(true);
            for (SkillCondition condition : augmentCrucibleItem.getAugmentData().getConditions()) {
                if(!condition.evaluateCaster(skillMetadata)) {
                    player.playSound(player.getLocation(), "entity.villager.no", 1F, 1.5F);
                    return;
                }
            }

            String augmentType = augmentCrucibleItem.getAugmentData().getType();
            // A missing filled-slot map defaults to an empty one, which makes every matching
            // socket count as free.
            LinkedHashMap<UUID, String> slotData = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, Maps.newLinkedHashMap());
            UUID foundSlot = getAvailableAugmentSlot(augmentType, slots, slotData);

            if (foundSlot == null) {
                player.playSound(player.getLocation(), "entity.villager.no", 1F, 1.5F);
                return;
            }
            // One augment is taken from the cursor once applyAugment returns, before its result is
            // checked.
            boolean success = applyAugment(player, augmentCrucibleItem, clickedPdc, foundSlot, slotData);
            augmentItem.setAmount(augmentItem.getAmount() - 1);
            if (success) {
                clickedItem.setItemMeta(clickedMeta);
                Optional<CrucibleItem>  maybeCrucibleItem = this.getItemManager().getItem(clickedItem);
                if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    DropMetadataImpl meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }
                // Writes the item with the committed meta and regenerated lore back into the
                // clicked inventory slot.
                event.setCurrentItem(clickedItem);
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible) getPlugin()).getProfileManager().updatePlayerArmor(player);
                }, 5);
                return;
            }


        }

    }

    /**
     * Cheap pre-check on the cursor item: having any of the three augment, socket or remover keys
     * is enough, and the item manager lookup in the handler confirms the rest.
     */
    private boolean isAugmentItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return (pdc.has(ItemDataKeys.AUGMENT) || pdc.has(ItemDataKeys.AUGMENT_SOCKET) || pdc.has(ItemDataKeys.AUGMENT_REMOVER));
    }
    /**
     * Scans sockets in map order and returns the first one whose type matches and that has no
     * entry in the filled-slot map, or null. For example, with sockets {A:"gem", B:"rune",
     * C:"gem"}, A already filled and type "gem", the result is C.
     */
    private UUID getAvailableAugmentSlot(String augmentType, HashMap<UUID, String> slots, HashMap<UUID, String> slotData) {
        UUID foundSlot = null;
        for (Map.Entry<UUID, String> possibleSlot : slots.entrySet()) {
            if (possibleSlot.getValue().equals(augmentType)) {
                if (!slotData.containsKey(possibleSlot.getKey())) {
                    foundSlot = possibleSlot.getKey();
                    break;
                }
            }
        }
        return foundSlot;
    }

    /**
     * Records the augment name under the slot and stores the filled-slot map. It then rolls each
     * configured stat modifier once and uses that single rolled value both for the summed item
     * stats and for this slot's own record, so a later removal subtracts exactly what was added.
     */
    private boolean applyAugment(Player player, CrucibleItem augmentItem, PersistentDataContainer pdc, UUID slot, LinkedHashMap<UUID, String>slotData) {

        AugmentItemContext augmentData = augmentItem.getAugmentData();

        slotData.put(slot, augmentItem.getMythicItem().getInternalName());
        pdc.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, slotData);

        if(!augmentData.getStats().isEmpty()) {
            augmentData.getStats();
            LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);
            if (itemAugmentStats == null) {
                itemAugmentStats = new LinkedHashMap<>();
            }
            HashMap<String, HashMap<String, Double>> prevStats;
            if (pdc.has(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS)) {
                prevStats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
            } else {
                prevStats = new LinkedHashMap<>();
            }

            // Worked example: the summed stats hold DAMAGE {ADDITIVE: 5} and the augment rolls
            // ADDITIVE 3. The sum becomes 8, and the slot record stores DAMAGE {ADDITIVE: 3}.
            // Modifier keys are the StatModifierType's toString form.
            Map<String, Map<StatModifierType, PlaceholderDouble>> statsToRoll = augmentData.getStats();
            LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = new LinkedHashMap<>();

            for (Map.Entry<String, Map<StatModifierType, PlaceholderDouble>> entry : statsToRoll.entrySet()) {
                String statName = entry.getKey();
                Map<StatModifierType, PlaceholderDouble> modifiers = entry.getValue();
                // A stat not yet in the sum starts from a new map, which the put after the inner
                // loop stores into prevStats.
                HashMap<String, Double> statMap = prevStats.getOrDefault(statName, new HashMap<>());
                LinkedHashMap<String, Double> augmentStatMap = statsFromAugment.getOrDefault(statName, new LinkedHashMap<>());
                for (Map.Entry<StatModifierType, PlaceholderDouble> modifierEntry : modifiers.entrySet()) {
                    String modifierType = modifierEntry.getKey().toString();
                    Double value = modifierEntry.getValue().get();
                    statMap.put(modifierType, statMap.getOrDefault(modifierType, 0.0) + value);
                    augmentStatMap.put(modifierType, value);
                }
                prevStats.put(statName, statMap);
                statsFromAugment.put(statName, augmentStatMap);
            }

            // Per-slot stats are keyed by the socket UUID, and that is the key removeAugmentStats
            // later uses to undo them.
            itemAugmentStats.put(slot, statsFromAugment);
            pdc.set(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS, itemAugmentStats);
            pdc.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, prevStats);


        }
        // No player when applied through forceApplyAugment
        if (player != null) {
            player.playSound(player.getLocation(), "block.amethyst_cluster.place", 1F, 1.5F);
        }
        return true;
    }

    /**
     * Returns the internal names of the augments it took off, and an empty list when the item has
     * no meta, no socket map or no filled-slot map. Only sockets whose type equals the remover's
     * type are considered. Each removed slot also has its stats subtracted from the item.
     */
    private List<String> removeAugment(ItemStack item, AugmentRemoverItemContext context) {
        if (item == null || !item.hasItemMeta()) return Collections.emptyList();
        ItemMeta itemMeta = item.getItemMeta();
        PersistentDataContainer data = itemMeta.getPersistentDataContainer();
        LinkedHashMap<UUID, String> augmentSlots = data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        if(augmentSlots == null) {
            return Collections.emptyList();
        }
        LinkedHashMap<UUID, String> augmentSlotData = data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
        if (augmentSlotData == null) return Collections.emptyList();
        // removeAll clears every filled socket of the matching type. Otherwise only the first
        // filled one in socket order is cleared.
        if (context.getRemoveAll()) {
            List<String> removedAugments = new ArrayList<>();
            // Sockets to delete are collected first and removed after the loop, because removing
            // from augmentSlots while iterating its entry set would throw
            // ConcurrentModificationException.
            List<UUID> slotsToRemove = new ArrayList<>();

            for (Map.Entry<UUID, String> entry : augmentSlots.entrySet()) {
                if (entry.getValue().equals(context.getType())) {
                    UUID augmentId = entry.getKey();
                    if (augmentSlotData.containsKey(augmentId)) {
                        String removedData = augmentSlotData.remove(augmentId);
                        if (removedData != null) {
                            removedAugments.add(removedData);
                        }
                        slotsToRemove.add(augmentId);
                        removeAugmentStats(data, augmentId);
                    }
                }
            }

            // With destroySocket the emptied sockets disappear as well. Without it they stay as
            // free sockets that a later augment can fill.
            if (context.getDestroySocket()) {
                for(UUID slot : slotsToRemove) {
                    augmentSlots.remove(slot);
                }
                data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);

            }

            data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
            // getItemMeta hands back a copy, so the PDC edits above only reach the item through
            // this setItemMeta.
            item.setItemMeta(itemMeta);
            return removedAugments;
        } else {
            int slot = 0;
            UUID augmentId = null;

            for (Map.Entry<UUID, String> entry : augmentSlots.entrySet()) {
                if (entry.getValue().equals(context.getType())) {
                    if (augmentSlotData.containsKey(entry.getKey())) {
                        augmentId = entry.getKey();
                        break;
                    }
                }
            }

            // Returns nothing when no filled socket of the remover's type exists.
            if (augmentId == null) return Collections.emptyList();
            String removedData = augmentSlotData.remove(augmentId);
            if (removedData == null) return Collections.emptyList();

            removeAugmentStats(data, augmentId);

            if (context.getDestroySocket()) {
                augmentSlots.remove(augmentId);
                data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);
            }

            data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
            item.setItemMeta(itemMeta);

            return List.of(removedData);
        }

    }
    /**
     * Subtracts one slot's recorded values from the summed item stats and then deletes that slot's
     * record. For example, a sum of ADDITIVE 8 minus a recorded 3 leaves 5, while minus 8 leaves
     * 0. A modifier at exactly 0 is removed, and a stat left with no modifiers is removed
     * entirely. Stats or modifiers missing from the sum are skipped, and every path returns true.
     */
    private boolean removeAugmentStats(PersistentDataContainer pdc, UUID slot) {
        LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);
        // A missing stats map or slot record means there is nothing to undo, so the method logs
        // this and leaves the container untouched.
        if(itemAugmentStats == null) {
            Log.info("No augment stats to remove");
            return true;
        }
        LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = itemAugmentStats.get(slot);
        if(statsFromAugment == null) {
            Log.info("No stats for this slot");
            return true;
        }
        HashMap<String, HashMap<String, Double>>  stats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
        if(stats == null) {
            stats = new LinkedHashMap<>();
        }
        for(Map.Entry<String, LinkedHashMap<String, Double>> statEntry : statsFromAugment.entrySet()) {
            String statName = statEntry.getKey();
            LinkedHashMap<String, Double> augmentStatMap = statEntry.getValue();
            HashMap<String, Double> statMap = stats.get(statName);
            if(statMap == null) {
                continue;
            }
            for(Map.Entry<String, Double> modifierEntry : augmentStatMap.entrySet()) {
                String modifierType = modifierEntry.getKey();
                Double value = modifierEntry.getValue();
                Double currentValue = statMap.get(modifierType);
                if(currentValue == null) {
                    continue;
                }
                Double newValue = currentValue - value;
                if(newValue == 0) {
                    statMap.remove(modifierType);
                } else {
                    statMap.put(modifierType, newValue);
                }
            }
            if(statMap.isEmpty()) {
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

    /**
     * Counts existing sockets of the socket item's type and refuses once that count reaches the
     * configured maximum. For example, with a maximum of 2 and two "gem" sockets present, a third
     * is rejected. A new socket gets a random UUID key. Only the container is written, and the
     * caller commits the meta.
     */
    private boolean addAugmentSlot(Player player, CrucibleItem augmentSlotItem, PersistentDataContainer pdc) {
        AugmentSocketItemContext socketData = augmentSlotItem.getAugmentationSocketData();
        String slotType = socketData.getType();
        LinkedHashMap<UUID, String> slots = pdc.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        if (slots == null) {
            slots = new LinkedHashMap<>();
        }
        long currentNumberOfSlots = slots.values().stream().filter(slot -> slot.equals(slotType)).count();
        if (currentNumberOfSlots >= socketData.getMax()) {
            return false;
        }
        slots.put(UUID.randomUUID(), slotType);
        pdc.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, slots);
        return true;
    }

    /**
     * Maps a material name to the slot it is normally worn in, matching on substrings:
     * DIAMOND_HELMET gives HEAD, SHIELD gives OFF_HAND, and anything unmatched gives HAND.
     */
    private EquipmentSlot getDefaultSlot(Material material) {
        String mat = material.toString();
        if (mat.contains("_HELMET")) return EquipmentSlot.HEAD;
        if (mat.contains("_CHESTPLATE")) return EquipmentSlot.CHEST;
        if (mat.contains("_LEGGINGS")) return EquipmentSlot.LEGS;
        if (mat.contains("_BOOTS")) return EquipmentSlot.FEET;
        if (mat.equals("SHIELD")) return EquipmentSlot.OFF_HAND;
        return EquipmentSlot.HAND;
    }

    @Override
    public boolean forceApplyAugment(ItemStack item, String augmentItemName) {
        if (item == null || !item.hasItemMeta()) return false;
        if(augmentItemName == null || augmentItemName.isEmpty()) return false;

        ItemMeta itemMeta = item.getItemMeta();
        PersistentDataContainer pdc = itemMeta.getPersistentDataContainer();
        Optional<CrucibleItem> maybeAugmentCrucibleItem = getItemManager().getItem(augmentItemName);
        if (!maybeAugmentCrucibleItem.isPresent()) return false;
        CrucibleItem augmentCrucibleItem = maybeAugmentCrucibleItem.get();
        if (augmentCrucibleItem.getAugmentData() == null) return false;
        AugmentItemContext augmentData = augmentCrucibleItem.getAugmentData();
        LinkedHashMap<UUID, String> slots = pdc.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        // Works on a copy of the socket map. That copy is written back only when a new socket has
        // to be added.
        LinkedHashMap<UUID, String> updatedSlots = (slots != null) ? new LinkedHashMap<>(slots) : new LinkedHashMap<>();
        UUID slot = getAvailableAugmentSlot(augmentData.getType(), updatedSlots, pdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new LinkedHashMap<UUID, String>()));

        if (slot == null) {
            slot = UUID.randomUUID();
            updatedSlots.put(slot, augmentData.getType());
            pdc.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, updatedSlots);
        }
        // The filled-slot map is read again after the socket write. It lives under a different
        // key, so it is unaffected by that write.
        LinkedHashMap<UUID, String> slotData= pdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new LinkedHashMap<UUID, String>());
        // The null player makes applyAugment skip its sound.
        boolean success = applyAugment(null, augmentCrucibleItem, pdc, slot, slotData);
        if (success) {
            item.setItemMeta(itemMeta);
            Optional<CrucibleItem> maybeCrucibleItem = this.getItemManager().getItem(item);
            if (maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                // Lore is generated without a caster or target, because no player is involved on
                // this path.
                DropMetadataImpl meta = new DropMetadataImpl(null, null);
                maybeCrucibleItem.get().generateLore(meta, item);
            }
            return true;

        }
        return false;
    }

    public ItemManager getItemManager() {
        return itemManager;
    }

}
