/*
 * Handles a player left-clicking an item on the cursor onto another item in an inventory, and
 * turns that click into one of three augment operations on the clicked item: removing inserted
 * augments, adding an empty socket, or inserting an augment into a free socket of matching type.
 * All socket state lives in the target item's persistent data container as maps keyed by a slot
 * UUID: AUGMENT_SLOTS maps slot to socket type, AUGMENT_SLOTS_DATA maps slot to the inserted
 * augment's internal name, and AUGMENT_SLOTS_STATS maps slot to that augment's rolled stat values,
 * alongside the item's cumulative MobKeys.STATS map. After a change the meta is written back, lore
 * is regenerated when the item has a template, item-model and equippable components are adjusted
 * on Paper 1.21.3 or later, and an armor refresh is scheduled five ticks later. forceApplyAugment
 * exposes the same insertion through the AugmentAdapter API without a player, creating a socket
 * when no free one exists.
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
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.bukkit.utils.version.MinecraftVersions;
import io.lumine.mythic.bukkit.utils.version.ServerVersion;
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
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class AugmentListener extends ReloadableModule<MythicCrucible> implements AugmentAdapter {
    /**
     * Used to resolve both the cursor item and the clicked item into Crucible item definitions, by
     * stack or by internal name.
     */
    private final ItemManager itemManager;
    /**
     * Only used for removeAugmentStats when an augment is taken out of a socket.
     */
    private final AugmentManager augmentManager;

    public AugmentListener(ItemManager itemManager, AugmentManager manager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;
        this.augmentManager = manager;

        // The click listener is registered as soon as the module is built, so no separate load
        // call is needed before clicks are handled.
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // bindWith ties the subscription to this module's lifecycle, which is why unload has
        // nothing of its own to release.
        Events.subscribe(InventoryClickEvent.class)
                .handler(this::onInventoryClick)
                .bindWith(this);
    }

    @Override
    public void unload() {}

    /**
     * Only a left-click SWAP_WITH_CURSOR is handled, which is the action for clicking a held stack
     * onto a different stack in a slot. Remover data is checked first, then socket data, then
     * augment data. Every early return before setCancelled leaves the vanilla swap to go ahead.
     */
    private void onInventoryClick(InventoryClickEvent event) {
        if (event.getAction() != InventoryAction.SWAP_WITH_CURSOR) {
            return;
        }

        if (!event.getClick().isLeftClick()) {
            return;
        }

        // The cursor stack is the augment, socket or remover item; its amount is reduced in place
        // when it is consumed.
        var augmentItem = event.getCursor();
        //Check if item has crucible augment key on it
        if (!this.isAugmentItem(event.getCursor())) {
            return;
        }

        // An item carrying an augment key that has no Crucible definition is ignored.
        var maybeAugmentCrucibleItem = this.getItemManager().getItem(augmentItem);
        if (maybeAugmentCrucibleItem.isEmpty()) {
            return;
        }

        var augmentCrucibleItem = maybeAugmentCrucibleItem.get();
        var clickedItem = event.getCurrentItem();
        if (clickedItem == null) {
            return;
        }

        ItemMeta clickedMeta;
        // An item without meta gets a fresh meta from the item factory so its data container can
        // still be read and written; it only reaches the item through the setItemMeta calls on the
        // success paths.
        if (!clickedItem.hasItemMeta()) {
            clickedMeta = Bukkit.getItemFactory().getItemMeta(clickedItem.getType());
        } else {
            clickedMeta = clickedItem.getItemMeta();
        }

        var player = (Player) event.getWhoClicked();
        var clickedPdc = clickedMeta.getPersistentDataContainer();
        var aPlayer = BukkitAdapter.adapt(player);


        var caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
        // The clicked item is stored under the key "item" so that the configured conditions of
        // each operation can inspect the target, not only the player.
        var skillMetadata = new SkillMetadataImpl(SkillTriggers.API, caster, aPlayer);
        skillMetadata.setOrigin(aPlayer.getLocation());
        skillMetadata.setMetadata("item", clickedItem);

        // The remover branch always ends in the return below, so a remover never reaches the
        // socket or augment handling.
        if (augmentCrucibleItem.getAugmentationRemoverData() != null) {
            // Doing augment removal
            AugmentRemoverItemContext removerData = augmentCrucibleItem.getAugmentationRemoverData();

            //TODO: Have a "all" type to remove all augments of all types
            for (SkillCondition condition : removerData.getConditions()) {
                // The first failing condition aborts with a refusal sound; nothing is consumed and
                // the event is left uncancelled.
                if (!condition.evaluateCaster(skillMetadata)) {
                    player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                    return;
                }
            }

            //Remove the first augment of the type, or all of them if the remover says so
            var removedAugments = this.removeAugment(clickedItem, removerData);
            // Cancellation is set inside this loop, so the swap is only blocked when at least one
            // augment actually came out.
            for (String removedAugment : removedAugments) {
                event.setCancelled(true);


                // The clicked item's own definition is looked up to restore its configured model
                // once the augment's override is gone.
                var clickedCrucibleItem = ((MythicCrucible) getPlugin()).getItemManager().getItem(clickedItem).orElse(null);
                var removedItem = ((MythicCrucible) getPlugin()).getItemManager().getItem(removedAugment);
                if (removedItem.isPresent()) {
                    var removedCrucibleItem = removedItem.get();

                    // addItem returns the stacks that did not fit; each leftover is dropped at the
                    // player's location, owned by the player and not pickable by mobs.
                    if (removerData.getReturnAugment()) {
                        AbstractItemStack stack = removedCrucibleItem.getMythicItem().generateItemStack(1);
                        player.getInventory().addItem(BukkitAdapter.adapt(stack))
                                .entrySet().forEach(dropEntry -> {
                                    player.getWorld().dropItem(player.getLocation(), dropEntry.getValue(), droppedItem -> {
                                        droppedItem.setOwner(player.getUniqueId());
                                        droppedItem.setCanMobPickup(false);
                                    });
                                });
                    }

                    // Only augments that overrode the item model trigger a restore: the clicked
                    // item's own configured model is put back if it has one, otherwise the
                    // component is reset to the material default.
                    if (removedCrucibleItem.getAugmentData().getOverrideItemModel() != null && ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                        //If an item had a clicked-crucible item, but the clickedCrucibleItem didn't override an item model, reset datacomponent
                        if (clickedCrucibleItem != null && clickedCrucibleItem.getMythicItem().getItemModel() != null) {
                                clickedItem.setData(DataComponentTypes.ITEM_MODEL, clickedCrucibleItem.getMythicItem().getItemModel());
                        } else {
                            clickedItem.resetData(DataComponentTypes.ITEM_MODEL);
                        }
                    }
                    // The rebuilt component copies slot, camera overlay, allowed entities, damage
                    // on hurt, dispensable, equip sound and swappable from the existing one, but
                    // sets no model, so the augment's equip model disappears.
                    if (removedCrucibleItem.getAugmentData().getOverrideEquipModel() != null && ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                        //Restore the clicked crucible item's equippable data, otherwise rebuild the component without a model
                        if (clickedCrucibleItem != null && clickedCrucibleItem.getMythicItem().getEquippableData() != null) {
                            clickedItem.resetData(DataComponentTypes.EQUIPPABLE);
                            BukkitAdapter.adapt(clickedItem).applyEquippableComponent(clickedCrucibleItem.getMythicItem().getEquippableData());
                        } else {
                            Equippable existing = clickedItem.getData(DataComponentTypes.EQUIPPABLE);
                            if (existing != null) {
                                Equippable newComponent = Equippable.equippable(existing.slot())
                                        .cameraOverlay(existing.cameraOverlay())
                                        .allowedEntities(existing.allowedEntities())
                                        .damageOnHurt(existing.damageOnHurt())
                                        .dispensable(existing.dispensable())
                                        .equipSound(existing.equipSound())
                                        .swappable(existing.swappable())
                                        .build();
                                clickedItem.setData(DataComponentTypes.EQUIPPABLE, newComponent);
                            }
                        }
                    }
                }
            }
            // Lore, consumption, sound and armor refresh happen once after all removals, and only
            // when something was removed, so a remover clicked onto an item with nothing to remove
            // is kept.
            if (!removedAugments.isEmpty()) {
                var maybeCrucibleItem = this.getItemManager().getItem(clickedItem);
                if (maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    var meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }
                //Only consume item if you use one on an actual item
                if (removerData.getConsumeItem()) {
                    //Consume item
                    augmentItem.setAmount(augmentItem.getAmount() - 1);
                    // The reduced stack is pushed back to the cursor explicitly.
                    event.setCursor(augmentItem);
                }

                player.playSound(player.getLocation(), "block.vault.eject_item", 1f, 1.5f);

                //Schedule so modifiers are correctly removed
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible) getPlugin()).getProfileManager().updatePlayerArmor(player);
                }, 5);
            }

            return;
        } else if (augmentCrucibleItem.getAugmentationSocketData() != null) {
            // Doing augment slot adding
            AugmentSocketItemContext augmentSlotData = augmentCrucibleItem.getAugmentationSocketData();
            var type = augmentSlotData.getType();

            // Same condition gate as the remover: the first failure refuses with a sound and
            // nothing changes.
            for (SkillCondition condition : augmentSlotData.getConditions()) {
                if (!condition.evaluateCaster(skillMetadata)) {
                    player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                    return;
                }
            }

            // addAugmentSlot writes into clickedPdc, which belongs to clickedMeta, so setItemMeta
            // is what makes the new socket part of the item.
            if (this.addAugmentSlot(player, augmentCrucibleItem, clickedPdc, clickedItem)) {
                clickedItem.setItemMeta(clickedMeta);
                event.setCancelled(true);

                //Consume item
                augmentItem.setAmount(augmentItem.getAmount() - 1);

                // The clicked item is resolved again after the meta write so that the regenerated
                // lore reflects the new socket.
                var maybeCrucibleItem = this.getItemManager().getItem(clickedItem);
                if (maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    var meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }

                //Schedule so modifiers are correctly updated
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible) getPlugin()).getProfileManager().updatePlayerArmor(player);
                }, 5);
            } else {
                // Reached when a socket limit is already met; the socket item is not consumed and
                // the event is not cancelled.
                player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
            }
        }

        // This is a separate check rather than another else branch, so after the socket branch
        // runs, a cursor item that also carries augment data is tried for insertion too.
        if (augmentCrucibleItem.getAugmentData() != null) {
            // Doing augment stat adding
            var slots = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, null);
            // A target with no socket map cannot take an augment, so the click falls through to
            // vanilla behaviour.
            if (slots == null) {
                return;
            }

            // Cancellation comes before the condition checks, so a failed condition still blocks
            // the swap.
            event.setCancelled(true);

            for (SkillCondition condition : augmentCrucibleItem.getAugmentData().getConditions()) {
                if (!condition.evaluateCaster(skillMetadata)) {
                    player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                    return;
                }
            }

            var augmentType = augmentCrucibleItem.getAugmentData().getType();
            // With nothing inserted yet, an empty LinkedHashMap stands in for the slot data.
            var slotData = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, Maps.newLinkedHashMap());
            // Example: slots {A to "gem", B to "rune", C to "gem"} and slot data {A to "Ruby"}
            // with augment type "gem" give C, since A is filled and B has another type.
            var foundSlot = this.getAvailableAugmentSlot(augmentType, slots, slotData);

            // No free socket of the right type: refusal sound, nothing consumed.
            if (foundSlot == null) {
                player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                return;
            }

            // applyAugment changes clickedPdc and slotData; they reach the item only through the
            // setItemMeta call below.
            var success = this.applyAugment(player, augmentCrucibleItem, clickedPdc, foundSlot, slotData);

            //Consume item
            augmentItem.setAmount(augmentItem.getAmount() - 1);
            if (success) {
                clickedItem.setItemMeta(clickedMeta);
                if (augmentCrucibleItem.getAugmentData().getOverrideItemModel() != null) {
                    String override = augmentCrucibleItem.getAugmentData().getOverrideItemModel().get();
                    // In this path the word "none", in any case, clears the item model; a value
                    // without a namespace gets one, so "diamond_sword" becomes
                    // "minecraft:diamond_sword".
                    if (override.equalsIgnoreCase("none")) {
                        override = null;
                    } else if (!override.contains(":")) {
                        override = "minecraft:" + override;
                    }
                    if (ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                        // Key.key throws on text that is not a valid key; the exception is printed
                        // and the rest of the insertion still completes.
                        try {
                            if (override != null) {
                                Key key = Key.key(override);
                                clickedItem.setData(DataComponentTypes.ITEM_MODEL, key);
                            } else {
                                clickedItem.resetData(DataComponentTypes.ITEM_MODEL);
                            }
                        } catch (java.lang.Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (augmentCrucibleItem.getAugmentData().getOverrideEquipModel() != null) {
                    String override = augmentCrucibleItem.getAugmentData().getOverrideEquipModel().get();
                    // In this path the word "null", in any case, clears the equip model, using the
                    // same namespace rule as above.
                    if (override.equalsIgnoreCase("null")) {
                        override = null;
                    } else if (!override.contains(":")) {
                        override = "minecraft:" + override;
                    }
                    if (ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                        Equippable existing = clickedItem.getData(DataComponentTypes.EQUIPPABLE);
                        if (override != null) {
                            Key key = Key.key(override);
                            // With no equippable component yet, one is created for the slot
                            // getDefaultSlot picks from the material name.
                            if (existing == null) {
                                existing = Equippable.equippable(this.getDefaultSlot(clickedItem.getType())).model(key).build();
                            } else {
                                existing = existing.toBuilder().model(key).build();
                            }
                        } else {
                            if (existing == null) {
                                existing = Equippable.equippable(this.getDefaultSlot(clickedItem.getType())).build();
                            } else {
                            //Rebuild the component without a model to remove it
                                existing = Equippable.equippable(existing.slot())
                                        .allowedEntities(existing.allowedEntities())
                                        .cameraOverlay(existing.cameraOverlay())
                                        .damageOnHurt(existing.damageOnHurt())
                                        .dispensable(existing.dispensable())
                                        .swappable(existing.swappable())
                                        .equipSound(existing.equipSound())
                                        .build();
                            }
                        }
                        clickedItem.setData(DataComponentTypes.EQUIPPABLE, existing);
                    }
                }

                var maybeCrucibleItem = this.getItemManager().getItem(clickedItem);
                if (maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    var meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }
                // The changed stack is written back into the clicked slot.
                event.setCurrentItem(clickedItem);
                //Schedule so modifiers are correctly updated
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible) getPlugin()).getProfileManager().updatePlayerArmor(player);
                }, 5);
            }
        }
    }

    /**
     * Checks if the given ItemStack is an augment-related item.
     *
     * @param item The ItemStack to check.
     * @return true if the item has augment-related properties, false otherwise.
     */
    private boolean isAugmentItem(ItemStack item) {
        // Items without meta cannot carry any augment key.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        var pdc = item.getItemMeta().getPersistentDataContainer();
        // Any one of the three keys is enough; which operation applies is decided later from the
        // Crucible definition, not from these keys.
        return pdc.has(ItemDataKeys.AUGMENT) ||
                pdc.has(ItemDataKeys.AUGMENT_SOCKET) ||
                pdc.has(ItemDataKeys.AUGMENT_REMOVER);
    }

    /**
     * Finds an available augment slot of the given type.
     *
     * @param augmentType The type of augment to find a slot for.
     * @param slots       The map of all augment slots.
     * @param slotData    The map of current slot data.
     * @return The UUID of the available slot, or null if no slot is available.
     */
    private UUID getAvailableAugmentSlot(String augmentType, HashMap<UUID, String> slots, HashMap<UUID, String> slotData) {
        // The first matching socket in the map's iteration order wins, which for a LinkedHashMap
        // is the order sockets were added. Returns null when every socket of the type is filled or
        // none exists.
        UUID foundSlot = null;
        for (var possibleSlot : slots.entrySet()) {
            if (!possibleSlot.getValue().equals(augmentType)) {
                continue;
            }
            if (!slotData.containsKey(possibleSlot.getKey())) {
                foundSlot = possibleSlot.getKey();
                break;
            }
        }
        return foundSlot;
    }

    /**
     * Applies an augment to an item.
     *
     * @param augmentItem The augment item to be applied from an inventory.
     * @param pdc         The PersistentDataContainer of the target item.
     * @param slot        The UUID of the slot where the augment will be applied.
     * @param slotData    The map of current slot data.
     * @return true if the augment was successfully applied, false otherwise.
     */
    private boolean applyAugment(Player player, CrucibleItem augmentItem, PersistentDataContainer pdc, UUID slot, LinkedHashMap<UUID, String> slotData) {
        // Mutates both the given slotData map and the container; the caller must still write the
        // meta back to the stack.
        var augmentData = augmentItem.getAugmentData();

        //Add underlying augment
        slotData.put(slot, augmentItem.getMythicItem().getInternalName());
        // The slot is marked as filled with the augment's internal name before any stats are
        // applied.
        pdc.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, slotData);

        //Apply the attributes from the augment
        if (!augmentData.getStats().isEmpty()) {
            Map<String, Map<StatModifierType, PlaceholderDouble>> augmentStatsFromConfig = augmentData.getStats();

            //TODO: Move all complex logic for this in the CrucibleAugment
            LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);
            if (itemAugmentStats == null) {
                itemAugmentStats = new LinkedHashMap<>();
            }

            HashMap<String, HashMap<String, Double>> stats;
            // The cumulative stat map of the item, keyed by stat name and then by modifier type
            // name.
            if (pdc.has(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS)) {
                stats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
            } else {
                stats = new LinkedHashMap<>();
            }
            Map<String, Map<StatModifierType, PlaceholderDouble>> statsToRoll = augmentStatsFromConfig;
            LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = new LinkedHashMap<>();

            for (var entry : statsToRoll.entrySet()) {
                String statName = entry.getKey();
                Map<StatModifierType, PlaceholderDouble> modifiers = entry.getValue();

                // Missing inner maps are created on demand and stored back below, so a stat the
                // item never had is added.
                HashMap<String, Double> statMap = stats.getOrDefault(statName, new HashMap<>());
                LinkedHashMap<String, Double> augmentStatMap = statsFromAugment.getOrDefault(statName, new LinkedHashMap<>());

                for (var modifierEntry : modifiers.entrySet()) {
                    String modifierType = modifierEntry.getKey().toString();
                    // Each placeholder is evaluated once here, and the same value goes into both
                    // maps. Example: a stat rolled to 5 on an item already holding 3 under that
                    // modifier leaves 8 in the cumulative map and 5 in this slot's own map.
                    Double value = modifierEntry.getValue().get();

                    // Update general stats
                    statMap.put(modifierType, statMap.getOrDefault(modifierType, 0.0) + value);

                    // Update augmentStats
                    augmentStatMap.put(modifierType, value);
                }

                // Store updated inner maps
                stats.put(statName, statMap);
                statsFromAugment.put(statName, augmentStatMap);
            }

            // Store updated augmentStats
            itemAugmentStats.put(slot, statsFromAugment);

            pdc.set(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS, itemAugmentStats);
            // Both maps are written back to the container, which still needs setItemMeta to take
            // effect on the stack.
            pdc.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, stats);
        }

        // The API path passes a null player, so it plays no sound.
        if (player != null) {
            player.playSound(player.getLocation(), "block.amethyst_cluster.place", 1f, 1.5f);
        }
        // Every path through this method returns true.
        return true;
    }

    // API METHODS

    @Override
    public boolean forceApplyAugment(ItemStack item, String augmentItemName) {
        // Unlike the click path, an item without meta is rejected rather than given a fresh one.
        if (item == null || !item.hasItemMeta() || augmentItemName == null || augmentItemName.isEmpty()) {
            return false;
        }
        var itemMeta = item.getItemMeta();
        var pdc = itemMeta.getPersistentDataContainer();

        // The augment is looked up by internal name, and only definitions with augment data are
        // accepted; sockets and removers are rejected.
        var maybeAugmentCrucibleItem = this.getItemManager().getItem(augmentItemName);
        if (maybeAugmentCrucibleItem.isEmpty()) {
            return false;
        }
        var augmentCrucibleItem = maybeAugmentCrucibleItem.get();
        if (augmentCrucibleItem.getAugmentData() == null) {
            return false;
        }
        var augmentData = augmentCrucibleItem.getAugmentData();

        //Check if pdc already has the augment slots list, otherwise create it.
        var slots = pdc.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        // A copy preserving insertion order is taken so a new socket can be added without touching
        // the stored map until it is written back.
        LinkedHashMap<UUID, String> updatedSlots = slots == null ? new LinkedHashMap<>() : new LinkedHashMap<>(slots);
        //Add new slot if needed
        UUID slot = this.getAvailableAugmentSlot(augmentData.getType(), updatedSlots, pdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new LinkedHashMap<>()));
        // With no free socket of the type, a new one is created and filled immediately; no socket
        // limit is checked on this path.
        if (slot == null) {
            slot = UUID.randomUUID();
            updatedSlots.put(slot, augmentData.getType());
            pdc.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, updatedSlots);
        }

        // Slot data is read again here and passed on to applyAugment for the chosen slot.
        var slotData = pdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new LinkedHashMap<>());

        var success = this.applyAugment(null, augmentCrucibleItem, pdc, slot, slotData);
        if (success) {
            item.setItemMeta(itemMeta);
            var maybeCrucibleItem = this.getItemManager().getItem(item);
            if (maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                // No player is involved, so the lore is generated with a null caster and dropper.
                var meta = new DropMetadataImpl(null, null);
                maybeCrucibleItem.get().generateLore(meta, item);
            }

            if (augmentData.getOverrideItemModel() != null) {
                String override = augmentData.getOverrideItemModel().get();
                // In this path "null" clears the item model, and a value without a namespace is
                // prefixed with "minecraft:".
                if (override.equalsIgnoreCase("null")) {
                    override = null;
                } else if (!override.contains(":")) {
                    override = "minecraft:" + override;
                }
                if (ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                    try {
                        if (override != null) {
                            Key key = Key.key(override);
                            item.setData(DataComponentTypes.ITEM_MODEL, key);
                        } else {
                            item.resetData(DataComponentTypes.ITEM_MODEL);
                        }
                    } catch (java.lang.Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (augmentData.getOverrideEquipModel() != null) {
                String override = augmentData.getOverrideEquipModel().get();
                // In this path "none" clears the equip model.
                if (override.equalsIgnoreCase("none")) {
                    override = null;
                } else if (!override.contains(":")) {
                    override = "minecraft:" + override;
                }
                if (ServerVersion.isPaper() && ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) {
                    Equippable existing = item.getData(DataComponentTypes.EQUIPPABLE);
                    if (override != null) {
                        Key key = Key.key(override);
                        if (existing == null) {
                            existing = Equippable.equippable(this.getDefaultSlot(item.getType())).model(key).build();
                        } else {
                            existing = existing.toBuilder().model(key).build();
                        }
                    } else {
                        if (existing == null) {
                            existing = Equippable.equippable(this.getDefaultSlot(item.getType())).build();
                        } else {
                            // Clearing is done through toBuilder with a null model, so every other
                            // equippable property is kept.
                            existing = existing.toBuilder().model(null).build();
                        }
                    }
                    item.setData(DataComponentTypes.EQUIPPABLE, existing);
                }
            }
        }

        return success;
    }

    /**
     * Removes an augment from an item based on the given context.
     *
     * @param item    The ItemStack from which to remove the augment.
     * @param context The AugmentRemoverItemContext specifying the removal parameters.
     * @return A list of removed augment internal names, or an empty list if no augments were removed.
     */
    private List<String> removeAugment(ItemStack item, AugmentRemoverItemContext context) {
        // Returns the removed augments' internal names in socket order; an empty list means
        // nothing on the item changed.
        if (item == null || !item.hasItemMeta()) {
            return Collections.emptyList();
        }

        var itemMeta = item.getItemMeta();
        var data = itemMeta.getPersistentDataContainer();
        var augmentSlots = data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);

        if (augmentSlots == null) {
            return Collections.emptyList();
        }

        var augmentSlotData = data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
        if (augmentSlotData == null) {
            return Collections.emptyList();
        }


        // Remove-all empties every filled socket of the remover's type; empty sockets of that type
        // are skipped.
        if (context.getRemoveAll()) {
            List<String> removedAugments = new ArrayList<>();
            List<UUID> slotsToRemove = new ArrayList<>();

            for (var entry : augmentSlots.entrySet()) {
                if (!entry.getValue().equals(context.getType())) {
                    continue;
                }

                var augmentId = entry.getKey();
                if (!augmentSlotData.containsKey(augmentId)) {
                    continue;
                }
                String removedData = augmentSlotData.remove(augmentId);
                if (removedData != null) {
                    removedAugments.add(removedData);
                }
                slotsToRemove.add(augmentId);
                getAugmentManager().removeAugmentStats(data, augmentId);
            }

            // With destroySocket the emptied sockets are deleted too; otherwise they stay as empty
            // sockets that can take a new augment.
            if (context.getDestroySocket()) {
                for (var slot : slotsToRemove) {
                    augmentSlots.remove(slot);
                }
                data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);
            }

            data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
            // The meta is a copy, so the changes only reach the stack through this call.
            item.setItemMeta(itemMeta);
            return removedAugments;
        }

        int slot = 0;
        UUID augmentId = null;
        // Single removal takes the first filled socket of the type. Example: slots {A to "gem", B
        // to "gem"} with slot data {B to "Ruby"} skip the empty A and return ["Ruby"].
        for (var entry : augmentSlots.entrySet()) {
            if (entry.getValue().equals(context.getType()) &&  augmentSlotData.containsKey(entry.getKey())) {
                augmentId = entry.getKey();
                break;
            }
        }
        if (augmentId == null) {
            return Collections.emptyList();
        }

        String removedData = augmentSlotData.remove(augmentId);
        if (removedData == null) {
            return Collections.emptyList();
        }
        // Stats are cleared through the augment manager using the same slot UUID that applyAugment
        // stored them under.
        getAugmentManager().removeAugmentStats(data, augmentId);
        if (context.getDestroySocket()) {
            augmentSlots.remove(augmentId);
            data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);
        }

        data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
        item.setItemMeta(itemMeta);
        return List.of(removedData);
    }

    /**
     * Adds one empty socket of the socket item's type to the container only; the caller writes the
     * meta back.
     */
    private boolean addAugmentSlot(Player player, CrucibleItem augmentSlotItem, PersistentDataContainer pdc, ItemStack targetItem) {
        AugmentSocketItemContext augmentSlotData = augmentSlotItem.getAugmentationSocketData();
        var type = augmentSlotData.getType();
        var maybeCrucibleItem = this.getItemManager().getItem(targetItem);
        var slots = pdc.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        if (slots == null) {
            slots = new LinkedHashMap<UUID, String>();
        }
        // Only sockets of the same type count towards the limits.
        long currentNumberOfSlots = slots.values().stream()
            .filter(slot -> slot.equals(type))
            .count();
        if (maybeCrucibleItem.isPresent()) {
            AugmentSlot augmentType = maybeCrucibleItem.get().getAugmentationSlots().get(type);
            // The target's own configured limit for this type applies only when it is zero or
            // more, so a negative maximum means no limit from the target. Example: a maximum of 2
            // with 2 sockets already present refuses.
            if (augmentType != null && augmentType.getMaxAmount().get() >= 0 && currentNumberOfSlots >= augmentType.getMaxAmount().get()) {
                return false;
            }
        }
        // The socket item's own maximum applies as well; both limits must leave room.
        if (currentNumberOfSlots >= augmentSlotData.getMax()) {
            return false;
        }
        // Each socket gets a random UUID, which later ties its inserted augment and stats
        // together.
        slots.put(UUID.randomUUID(), type);
        pdc.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, slots);
        return true;
    }

    /**
     * Picks an equipment slot by matching the material's constant name, so DIAMOND_HELMET gives
     * HEAD and SHIELD gives OFF_HAND; any other material falls back to HAND.
     */
    private EquipmentSlot getDefaultSlot(Material material) {
        String mat = material.toString();
        if (mat.contains("_HELMET")) {
            return EquipmentSlot.HEAD;
        } else if (mat.contains("_CHESTPLATE")) {
            return EquipmentSlot.CHEST;
        } else if (mat.contains("_LEGGINGS")) {
            return EquipmentSlot.LEGS;
        } else if (mat.contains("_BOOTS")) {
            return EquipmentSlot.FEET;
        } else if (mat.equals("SHIELD")) {
            return EquipmentSlot.OFF_HAND;
        }
        return EquipmentSlot.HAND;
    }

    // Getters

    public ItemManager getItemManager() {
        return this.itemManager;
    }

    public AugmentManager getAugmentManager() {
        return this.augmentManager;
    }

}
