/*
 * Lets a player left-click an augment, socket or remover item from the cursor onto a Crucible
 * item, and edits the slot state kept in that item's persistent data container. onInventoryClick
 * filters the click, checks the held item's conditions, then takes one of three paths:
 * removeAugmentsFromItem strips augments, addAugmentSlot adds an empty slot, and applyAugment
 * fills a free slot. Four container entries are kept in step: slot UUID to slot type, slot UUID to
 * the fitted augment's internal name, per-slot rolled stats, and the item's summed stats. After an
 * edit the meta is written back, the lore is rebuilt, and armor and weapon are refreshed five
 * ticks later. forceApplyAugment fits an augment without a click, making a slot if no free one
 * exists.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Maps;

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
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemDataKeys;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.skills.ItemSkillTriggers;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.val;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataContainer;

public class AugmentListener extends ReloadableModule<MythicCrucible> implements AugmentAdapter {

    @Getter
    private final ItemManager itemManager;
    @Getter
    private final AugmentManager augmentManager;

    /**
     * Calls load itself, so the click handler is registered as soon as the listener is built.
     */
    public AugmentListener(ItemManager itemManager, AugmentManager manager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;
        this.augmentManager = manager;
        this.load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        // The subscription is bound to this module, and every inventory click passes through
        // onInventoryClick.
        Events.subscribe(InventoryClickEvent.class).handler(this::onInventoryClick).bindWith(this);
    }

    @Override
    public void unload() {

    }

    /**
     * Acts only on a left-click swap while the cursor holds an augment-type item. Any early return
     * before a cancel lets the normal swap go ahead.
     */
    private void onInventoryClick(InventoryClickEvent event) {
        if(!(event.getAction() == InventoryAction.SWAP_WITH_CURSOR)) {
            return;
        }
        if(!(event.getClick().isLeftClick())) {
            return;
        }
        val augmentItem = event.getCursor();
        if(!(isAugmentItem(event.getCursor()))) {
            return;
        }

        // Items that carry one of the augment keys but do not resolve to a Crucible item are
        // ignored.
        val maybeAugmentCrucibleItem = getItemManager().getItem(augmentItem);
        if(maybeAugmentCrucibleItem.isEmpty()) {
            return;
        }
        val augmentCrucibleItem = maybeAugmentCrucibleItem.get();

        val clickedItem = event.getCurrentItem();
        if(clickedItem == null) { return; }

        // A stack without meta gets fresh meta for its type, so a container is still available.
        // Edits reach the stack only when clickedMeta is passed to setItemMeta later.
        ItemMeta clickedMeta;
        if(!(clickedItem.hasItemMeta())) {
            clickedMeta = Bukkit.getItemFactory().getItemMeta(clickedItem.getType());
        } else {
            clickedMeta = clickedItem.getItemMeta();
        }


        // The target must also resolve to a Crucible item, or the click is left alone.
        val maybeTargetCrucibleItem = getItemManager().getItem(clickedItem);
        if(maybeTargetCrucibleItem.isEmpty()) {
            return;
        }
        val player = (Player) event.getWhoClicked();

        val clickedPdc = clickedMeta.getPersistentDataContainer();
        val aPlayer = BukkitAdapter.adapt(player);

        val caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
        // Conditions are checked against an API-triggered skill context at the player's location,
        // with the clicked stack stored under "item" so conditions can read it.
        val skillMetadata = new SkillMetadataImpl(SkillTriggers.API, caster, aPlayer);
        skillMetadata.setOrigin(aPlayer.getLocation());
        skillMetadata.setMetadata("item", clickedItem);

        // The remover path is checked first and always returns, so socket and augment data on a
        // remover item are never used.
        if(augmentCrucibleItem.getAugmentationRemoverData() != null) {
            val removerData = augmentCrucibleItem.getAugmentationRemoverData();
            // Every condition must pass. The first failure gives feedback and stops before
            // anything changes.
            for(val condition : removerData.getConditions()) {
                if(!condition.evaluateCaster(skillMetadata)) {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not meet the conditions to remove this!"));
                    player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                    return;
                }
            }
            val removed = removeAugmentsFromItem(clickedItem, removerData, player, caster, aPlayer);

            // The swap is cancelled and the remover consumed only when at least one augment came
            // off. Otherwise the click goes on as a plain swap.
            if(removed) {
                event.setCancelled(true);
                if(removerData.getConsumeItem()) {
                    augmentItem.setAmount(augmentItem.getAmount()-1);
                    event.setCursor(augmentItem);
                }
            }
            return;
        }

        // On success this path does not return, so a socket item that also has augment data goes
        // on into the augment path below.
        if(augmentCrucibleItem.getAugmentationSocketData() != null) {
            val socketData = augmentCrucibleItem.getAugmentationSocketData();
            val slotType = socketData.getType();

            for(val condition : socketData.getConditions()) {
                if(!condition.evaluateCaster(skillMetadata)) {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not meet the conditions to add an extra slot!"));
                    player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                    return;
                }
            }

            // addAugmentSlot writes into clickedPdc, which belongs to clickedMeta. The setItemMeta
            // call below commits it to the stack.
            if(!addAugmentSlot(player, augmentCrucibleItem, clickedPdc, clickedItem)) {
                player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You cannot add an extra slot to this item!"));
                player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                return;
            }

            clickedItem.setItemMeta(clickedMeta);
            event.setCancelled(true);
            // One socket item is taken from the cursor stack.
            augmentItem.setAmount(augmentItem.getAmount() - 1);

            // Lore is rebuilt after the meta is committed, so the template sees the new slot.
            val maybeCrucibleItem = getItemManager().getItem(clickedItem);
            if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                DropMetadataImpl meta = new DropMetadataImpl(caster, aPlayer);
                maybeCrucibleItem.get().generateLore(meta, clickedItem);
            }

            // Armor and weapon profiles are refreshed five ticks later, once the inventory change
            // has settled.
            Schedulers.sync().runLater(() -> {
                ((MythicCrucible)getPlugin()).getProfileManager().refreshPlayerArmor(player);
                ((MythicCrucible)getPlugin()).getProfileManager().updatePlayerWeapon(player);
            }, 5);

        }
        if(augmentCrucibleItem.getAugmentData() != null) {
            // A target with no slot map returns before the cancel, so the click becomes an
            // ordinary swap.
            HashMap<UUID, String> slots = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, null);
            if(slots == null) {
                return;
            }

            // The event is cancelled before the conditions are checked, so a failed check or a
            // full item does not swap the stacks either.
            event.setCancelled(true);

            for(val condition : augmentCrucibleItem.getAugmentData().getConditions()) {
                if(!condition.evaluateCaster(skillMetadata)) {
                    player.sendMessage(MiniMessage.miniMessage().deserialize("<red>You do not meet the conditions to apply this!"));
                    player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                    return;
                }
            }

            val augmentType = augmentCrucibleItem.getAugmentData().getType();
            val slotData = clickedPdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, Maps.newLinkedHashMap());
            // Finds a slot whose type equals the augment's type and that has no fitted augment
            // yet.
            UUID foundSlot = getAvailableAugmentSlot(augmentType, slots, slotData);
            if(foundSlot == null) {
                player.sendMessage(MiniMessage.miniMessage().deserialize("<red>This item has no available slots left!"));
                player.playSound(player.getLocation(), "entity.villager.no", 1f, 1.5f);
                return;
            }

            val success = applyAugment(player, augmentCrucibleItem, clickedPdc, foundSlot, slotData);
            // One augment is taken from the cursor before success is checked.
            augmentItem.setAmount(augmentItem.getAmount()-1);
            if(success) {
                clickedItem.setItemMeta(clickedMeta);
                val profile = ((MythicCrucible)getPlugin()).getProfileManager().getPlayerProfile(player);
                // Fires the AUGMENTED item trigger on the player's profile at their location.
                profile.runSkills(ItemSkillTriggers.AUGMENTED, aPlayer.getLocation(), aPlayer);
                // An override of "none" or "null" resets the model to the default. A bare name
                // gets the minecraft namespace, so "diamond_sword" becomes
                // "minecraft:diamond_sword".
                if(augmentCrucibleItem.getAugmentData().getOverrideItemModel() != null) {
                    String override = augmentCrucibleItem.getAugmentData().getOverrideItemModel().get();

                    if(override.equalsIgnoreCase("none") || override.equalsIgnoreCase("null")) {
                        override = null;
                    } else if(!override.contains(":")) {
                        override = "minecraft:" + override;
                    }

                    // Item model components are set only on Paper 1.21.3 or later. Any error there
                    // is printed and does not stop the rest of the apply.
                    if(ServerVersion.isPaper() && (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3))) {
                        try {
                            if(override != null) {
                                val key = Key.key(override);
                                clickedItem.setData(DataComponentTypes.ITEM_MODEL, key);
                            } else {
                                clickedItem.resetData(DataComponentTypes.ITEM_MODEL);
                            }
                        } catch(Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if(augmentCrucibleItem.getAugmentData().getOverrideEquipModel() != null) {
                    String override = augmentCrucibleItem.getAugmentData().getOverrideEquipModel().get();

                    if(override.equalsIgnoreCase("none") || override.equalsIgnoreCase("null")) {
                        override = null;
                    } else if(!override.contains(":")) {
                        override = "minecraft:" + override;
                    }

                    // Only a non-null override changes the equip model. It is set through a fresh
                    // copy of the committed meta, which is then written back.
                    if(ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3) && clickedItem.hasItemMeta() && override != null) {
                        val meta = clickedItem.getItemMeta();
                        EquippableComponent equippable = meta.getEquippable();

                        equippable.setModel(NamespacedKey.fromString(override));
                        meta.setEquippable(equippable);

                        clickedItem.setItemMeta(meta);
                    }
                }

                val maybeCrucibleItem = getItemManager().getItem(clickedItem);
                if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                    DropMetadataImpl meta = new DropMetadataImpl(caster, aPlayer);
                    maybeCrucibleItem.get().generateLore(meta, clickedItem);
                }
                // Puts the edited stack back into the clicked slot of the open inventory.
                event.setCurrentItem(clickedItem);
                Schedulers.sync().runLater(() -> {
                    ((MythicCrucible)getPlugin()).getProfileManager().refreshPlayerArmor(player);
                    ((MythicCrucible)getPlugin()).getProfileManager().updatePlayerWeapon(player);
                }, 5);
            }
        }
    }

    /**
     * Convenience overload that resolves the player's adapter and skill caster, then delegates.
     */
    public boolean removeAugmentsFromItem(ItemStack clickedItem, AugmentRemoverItemContext removerData, Player player) {
        val aPlayer = BukkitAdapter.adapt(player);
        val caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
        return removeAugmentsFromItem(clickedItem, removerData, player, caster, aPlayer);
    }

    /**
     * removeAugment has already cleared slot data and stats and committed the meta. Each returned
     * internal name is then used to hand the augment back and undo its model overrides. Returns
     * true only if something was removed.
     */
    public boolean removeAugmentsFromItem(ItemStack clickedItem, AugmentRemoverItemContext removerData, Player player, SkillCaster caster, AbstractPlayer aPlayer) {
        List<String> removedAugments = removeAugment(clickedItem, removerData);
        for(String resultItem : removedAugments) {
            // The target's definition is looked up for each removed augment, so the model rollback
            // always uses the base item's settings.
            CrucibleItem clickedCrucibleItem = ((MythicCrucible)getPlugin()).getItemManager().getItem(clickedItem).orElse(null);

            // Names that no longer resolve to a Crucible item are skipped, though their slot data
            // and stats are already gone.
            val removedItem = ((MythicCrucible)getPlugin()).getItemManager().getItem(resultItem);
            if(removedItem.isPresent()) {
                val removedCrucibleItem = removedItem.get();
                // The returned augment is a fresh stack of one. Whatever the inventory cannot hold
                // is dropped at the player, owned by them and not collectable by mobs.
                if(removerData.getReturnAugment()) {
                    val stack = removedCrucibleItem.getMythicItem().generateItemStack(1);
                    player.getInventory().addItem(BukkitAdapter.adapt(stack)).entrySet().
                            forEach(dropEntry -> player.getWorld().dropItem(player.getLocation(), dropEntry.getValue(), (Item droppedItem) -> {
                                droppedItem.setOwner(player.getUniqueId());
                                droppedItem.setCanMobPickup(false);
                            }));
                }

                // If the removed augment overrode the item model, the base item's model is
                // restored when it defines one. Otherwise the component is reset to default.
                if(removedCrucibleItem.getAugmentData().getOverrideItemModel() != null && ServerVersion.isPaper() && (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3))) {
                    if(clickedCrucibleItem != null && clickedCrucibleItem.getMythicItem().getItemModel() != null) {
                        clickedItem.setData(DataComponentTypes.ITEM_MODEL, clickedCrucibleItem.getMythicItem().getItemModel());
                    } else {
                        clickedItem.resetData(DataComponentTypes.ITEM_MODEL);
                    }
                }

                // For an equip model override, a base item with equippable data has the component
                // reset and re-applied from its definition.
                if(removedCrucibleItem.getAugmentData().getOverrideEquipModel() != null && ServerVersion.isPaper() && (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3))) {
                    if(clickedCrucibleItem != null && clickedCrucibleItem.getMythicItem().getEquippableData() != null) {
                        clickedItem.resetData(DataComponentTypes.EQUIPPABLE);
                        BukkitAdapter.adapt(clickedItem).applyEquippableComponent(clickedCrucibleItem.getMythicItem().getEquippableData());
                    } else {
                        Equippable equippable = clickedItem.getData(DataComponentTypes.EQUIPPABLE);
                        if(equippable != null) {
                            // Rebuilt without an asset model so the augment's override is dropped
                            Equippable newComponent = Equippable.equippable(equippable.slot())
                                    .cameraOverlay(equippable.cameraOverlay())
                                    .allowedEntities(equippable.allowedEntities())
                                    .damageOnHurt(equippable.damageOnHurt())
                                    .dispensable(equippable.dispensable())
                                    .equipSound(equippable.equipSound())
                                    .swappable(equippable.swappable())
                                    .build();

                            clickedItem.setData(DataComponentTypes.EQUIPPABLE, newComponent);
                        }
                    }
                }
            }
        }
        // Lore, sound and the delayed armor and weapon refresh happen once, after all removals,
        // and only if something came off.
        if(!removedAugments.isEmpty()) {
            val maybeCrucibleItem = getItemManager().getItem(clickedItem);
            if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                DropMetadataImpl meta = new DropMetadataImpl(caster, aPlayer);
                maybeCrucibleItem.get().generateLore(meta, clickedItem);
            }

            player.playSound(player.getLocation(), "block.vault.eject_item", 1f, 1.5f);
            Schedulers.sync().runLater(() -> {
                ((MythicCrucible)getPlugin()).getProfileManager().refreshPlayerArmor(player);
                ((MythicCrucible)getPlugin()).getProfileManager().updatePlayerWeapon(player);
            }, 5);

            return true;
        }
        return false;
    }

    /**
     * True for any stack whose container holds an augment, socket or remover key. Null stacks and
     * stacks without meta give false.
     */
    private boolean isAugmentItem(ItemStack item) {
        val hasItemMeta = item != null && item.hasItemMeta();
        if(!hasItemMeta) { return false; }
        val pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(ItemDataKeys.AUGMENT) ||
                pdc.has(ItemDataKeys.AUGMENT_SOCKET) ||
                pdc.has(ItemDataKeys.AUGMENT_REMOVER);
    }

    /**
     * Returns the first slot, in the map's iteration order, whose type matches and that has no
     * entry in slotData, or null. For example, with slots A:"gem" and B:"gem" and A already
     * filled, it returns B.
     */
    private UUID getAvailableAugmentSlot(String augmentType, HashMap<UUID, String> slots, HashMap<UUID, String> slotData) {
        UUID foundSlot = null;
        for(val possibleSlot : slots.entrySet()) {
            if(possibleSlot.getValue().equals(augmentType) &&
                    !slotData.containsKey(possibleSlot.getKey())
            ) {
                foundSlot = possibleSlot.getKey();
                break;
            }
        }
        return foundSlot;
    }

    /**
     * Records the augment's internal name in the slot and writes the slot data. If the augment
     * defines stats, each value is rolled once and added to the item's summed stats, and the
     * rolled values are stored under the slot UUID so they can be taken back out. Always returns
     * true.
     */
    private boolean applyAugment(Player player, CrucibleItem augmentItem, PersistentDataContainer pdc, UUID slot, LinkedHashMap<UUID, String> slotData) {
        val augmentData = augmentItem.getAugmentData();
        slotData.put(slot, augmentItem.getMythicItem().getInternalName());
        pdc.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, slotData);

        if(!augmentData.getStats().isEmpty()) {
            val augmentType = augmentData.getStats();
            LinkedHashMap<UUID, LinkedHashMap<String, LinkedHashMap<String, Double>>> itemAugmentStats = pdc.get(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS);
            // A missing per-slot stats entry starts as an empty map.
            if(itemAugmentStats == null) { itemAugmentStats = new LinkedHashMap<>(); }
            HashMap<String, HashMap<String, Double>> stats;
            if(pdc.has(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS)) {
                stats = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
            } else {
                stats = new LinkedHashMap<>();
            }
            Map<String, Map<StatModifierType, PlaceholderDouble>> statsToRoll = augmentData.getStats();
            LinkedHashMap<String, LinkedHashMap<String, Double>> statsFromAugment = new LinkedHashMap<>();

            for (val entry : statsToRoll.entrySet()) {
                val statName = entry.getKey();
                val modifiers = entry.getValue();
                // New stat maps are created on demand and stored by the puts after the inner loop.
                val statMap = stats.getOrDefault(statName, new HashMap<>());
                val augmentStatMap = statsFromAugment.getOrDefault(statName, new LinkedHashMap<>());

                for (val modifierEntry : modifiers.entrySet()) {
                    String modifierType = modifierEntry.getKey().toString();
                    // Each roll is taken once and used for both the summed and the per-slot
                    // record. For example, a summed ADDITIVE 5 plus a roll of 3 gives 8, and the
                    // slot stores 3.
                    Double value = modifierEntry.getValue().get();
                    statMap.put(modifierType, statMap.getOrDefault(modifierType, 0.0) + value);
                    augmentStatMap.put(modifierType, value);
                }

                stats.put(statName, statMap);
                statsFromAugment.put(statName, augmentStatMap);
            }

            itemAugmentStats.put(slot, statsFromAugment);
            pdc.set(ItemDataKeys.AUGMENT_SLOTS_STATS, ItemDataKeys.PDC_AUGMENT_STATS, itemAugmentStats);
            pdc.set(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, stats);
        }
        // forceApplyAugment passes a null player, so no sound plays.
        if(player != null) {
            player.playSound(player.getLocation(), "block.amethyst_cluster.place", 1f, 1.5f);
        }
        return true;
    }

    /**
     * Fits an augment by internal name with no condition checks and no check that the target is a
     * Crucible item. Fails on a null or meta-less item, an empty name, an unknown name, or an item
     * without augment data.
     */
    @Override
    public boolean forceApplyAugment(ItemStack item, String augmentItemName) {
        val itemHasMeta = item != null && item.hasItemMeta();
        if(!itemHasMeta) { return false; }
        if(augmentItemName == null || augmentItemName.isEmpty()) { return false; }

        val itemMeta = item.getItemMeta();
        val pdc = itemMeta.getPersistentDataContainer();

        val maybeAugmentCrucibleItem = getItemManager().getItem(augmentItemName);
        if(maybeAugmentCrucibleItem.isEmpty()) {
            return false;
        }
        val augmentCrucibleItem = maybeAugmentCrucibleItem.get();
        if(augmentCrucibleItem.getAugmentData() == null) {
            return false;
        }

        val augmentData = augmentCrucibleItem.getAugmentData();
        val slots = pdc.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        // The slot map is copied, so a new slot reaches the container only through the set call
        // below.
        val updatedSlots = slots == null ? new LinkedHashMap<UUID, String>() : new LinkedHashMap<>(slots);
        UUID slot = getAvailableAugmentSlot(augmentData.getType(), updatedSlots, pdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new LinkedHashMap<>()));
        // If no free slot of the augment's type exists, a new slot with a random UUID is added, so
        // force-applying always succeeds past this point.
        if(slot == null) {
            slot = UUID.randomUUID();
            updatedSlots.put(slot, augmentData.getType());
            pdc.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, updatedSlots);
        }

        // Slot data is read again here and passed to applyAugment, which adds the new entry.
        LinkedHashMap<UUID, String> slotData = pdc.getOrDefault(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, new LinkedHashMap<>());
        val success = applyAugment(null, augmentCrucibleItem, pdc, slot, slotData);
        if(success) {
            // The meta is committed before lore and model edits, because those work on the stack
            // itself.
            item.setItemMeta(itemMeta);
            val maybeCrucibleItem = getItemManager().getItem(item);
            if(maybeCrucibleItem.isPresent() && maybeCrucibleItem.get().getLoreTemplate().isPresent()) {
                // No caster or player is available on this path, so lore is built with null ones.
                DropMetadataImpl meta = new DropMetadataImpl(null, null);
                maybeCrucibleItem.get().generateLore(meta, item);
            }
            if(augmentData.getOverrideItemModel() != null) {
                String override = augmentData.getOverrideItemModel().get();

                if(override.equalsIgnoreCase("none") || override.equalsIgnoreCase("null")) {
                    override = null;
                } else if(!override.contains(":")) {
                    override = "minecraft:" + override;
                }

                if(ServerVersion.isPaper() && (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3))) {
                    try {
                        if(override != null) {
                            val key = Key.key(override);
                            item.setData(DataComponentTypes.ITEM_MODEL, key);
                        } else {
                            item.resetData(DataComponentTypes.ITEM_MODEL);
                        }
                    } catch(Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if(augmentData.getOverrideEquipModel() != null) {
                String override = augmentData.getOverrideEquipModel().get();

                if(override.equalsIgnoreCase("none") || override.equalsIgnoreCase("null")) {
                    override = null;
                } else if(!override.contains(":")) {
                    override = "minecraft:" + override;
                }

                // As in the click path, a "none" override leaves the equip model unchanged, and
                // only a named model is set.
                if(ServerVersion.isPaper() && (ServerVersion.isAfterOrEq(MinecraftVersions.v1_21_3)) && override != null) {
                    val meta = item.getItemMeta();
                    EquippableComponent equippable = meta.getEquippable();

                    equippable.setModel(NamespacedKey.fromString(override));
                    meta.setEquippable(equippable);

                    item.setItemMeta(meta);
                }
            }
        }
        return success;
    }

    /**
     * Clears fitted augments of the remover's type and returns their internal names. It returns an
     * empty list when the item has no meta, no slot map or no slot data. With removeAll, every
     * filled slot of that type is cleared. Otherwise only the first filled one in slot order is
     * cleared. Each cleared slot's stats go through the augment manager.
     */
    private List<String> removeAugment(ItemStack item, AugmentRemoverItemContext context) {
        if(item != null && item.hasItemMeta()) {
            val itemMeta = item.getItemMeta();
            val data = itemMeta.getPersistentDataContainer();

            LinkedHashMap<UUID, String> augmentSlots = data.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
            if(augmentSlots == null) { return Collections.emptyList(); }

            LinkedHashMap<UUID, String> augmentSlotData = data.get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
            if(augmentSlotData == null) { return Collections.emptyList(); }

            if(context.getRemoveAll()) {
                List<String> removedAugments = new ArrayList<>();
                // Sockets to destroy are collected first and removed after the loop, so the slot
                // map is not changed while it is being iterated.
                List<UUID> slotsToRemove = new ArrayList<>();

                // For example, with slots A:gem, B:gem and C:rune, where A and C are filled, a gem
                // remover clears only A, and destroySocket then deletes only A's slot.
                for(val entry : augmentSlots.entrySet()) {
                    if(entry.getValue().equals(context.getType())) {
                        UUID augmentId = entry.getKey();
                        if(augmentSlotData.containsKey(augmentId)) {
                            String removedData = augmentSlotData.remove(augmentId);
                            if(removedData != null) {
                                removedAugments.add(removedData);
                            }
                            slotsToRemove.add(augmentId);
                            augmentManager.removeAugmentStats(data, augmentId);
                        }
                    }
                }

                // Without destroySocket the slots stay as empty sockets that can take a new
                // augment.
                if(context.getDestroySocket()) {
                    for(UUID slot : slotsToRemove) {
                        augmentSlots.remove(slot);
                    }
                    data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);
                }

                data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
                // Both containers are written before setItemMeta, so the stack holds the cleared
                // state when callers rebuild lore.
                item.setItemMeta(itemMeta);

                return removedAugments;
            } else {
                int slot = 0;
                UUID augmentId = null;

                // The first slot of the matching type that holds an augment is the one cleared.
                for(val entry : augmentSlots.entrySet()) {
                    if(entry.getValue().equals(context.getType()) && augmentSlotData.containsKey(entry.getKey())) {
                        augmentId = entry.getKey();
                        break;
                    }
                }

                if(augmentId == null) {
                    return Collections.emptyList();
                }

                String removedData = augmentSlotData.remove(augmentId);
                if(removedData == null) {
                    return Collections.emptyList();
                }
                augmentManager.removeAugmentStats(data, augmentId);

                // A destroyed socket is removed from the slot map as well as from the slot data.
                if(context.getDestroySocket()) {
                    augmentSlots.remove(augmentId);
                    data.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, augmentSlots);
                }

                data.set(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA, augmentSlotData);
                item.setItemMeta(itemMeta);

                return List.of(removedData);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Adds one empty slot of the socket's type. The count of slots of that type must stay below
     * the socket item's own max and, for a Crucible target, below the max for that type in the
     * target's definition (a negative one, the default, is no limit). A target whose definition
     * does not list the type is refused. For
     * example, with a definition max of 3, a socket max of 2 and 2 existing slots, the slot is
     * refused. Writes only to the container.
     */
    private boolean addAugmentSlot(Player player, CrucibleItem augmentSlotItem, PersistentDataContainer pdc, ItemStack targetItem) {
        val socketData = augmentSlotItem.getAugmentationSocketData();
        val slotType = socketData.getType();
        val maybeCrucibleItem = getItemManager().getItem(targetItem);

        LinkedHashMap<UUID, String> slots = pdc.get(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS);
        if(slots == null) { slots = new LinkedHashMap<>(); }

        // Counts existing slots whose type equals the socket's type. For example, slots gem, gem
        // and rune with type gem give 2.
        final long currentNumberOfSlots = slots.values().stream().filter(slot -> slot.equals(slotType)).count();

        if(maybeCrucibleItem.isPresent()) {
            AugmentSlot augmentType = maybeCrucibleItem.get().getAugmentationSlots().get(slotType);
            // A Crucible target with no slot entry for this type cannot take sockets of it.
            if(augmentType == null) { return false; }

            if(augmentType.getMaxAmount().get() >= 0 && currentNumberOfSlots >= augmentType.getMaxAmount().get()) {
                return false;
            }
        }

        // The socket item's own max applies to every target, Crucible or not.
        if(currentNumberOfSlots >= socketData.getMax()) {
            return false;
        }

        // A fresh random UUID keys the new slot, so it never collides with existing slots.
        slots.put(UUID.randomUUID(), slotType);

        pdc.set(ItemDataKeys.AUGMENT_SLOTS, ItemDataKeys.PDC_AUGMENT_SLOTS, slots);

        return true;
    }

    private EquipmentSlot getDefaultSlot(Material material) {
        String mat = material.toString();
        if (mat.contains("_HELMET")) return EquipmentSlot.HEAD;
        if (mat.contains("_CHESTPLATE")) return EquipmentSlot.CHEST;
        if (mat.contains("_LEGGINGS")) return EquipmentSlot.LEGS;
        if (mat.contains("_BOOTS")) return EquipmentSlot.FEET;
        if (mat.equals("SHIELD")) return EquipmentSlot.OFF_HAND;
        return EquipmentSlot.HAND;
    }
}
