/*
 * Keeps crucible items held by players in step with the item version set in their configuration.
 * Depending on flags read under the ItemUpdating node, handlers for hotbar scroll, join, inventory
 * close and pickup pass stacks to getUpdatedItem. It returns null when nothing needs changing,
 * otherwise a rebuilt stack that the handler puts back in place. A rebuild makes a fresh stack
 * from the item's internal name and carries over bag contents, level, augment slots and augments,
 * stat ratios and enchantments, then regenerates it with pickup skill metadata. noUpdateItemTypes
 * caches types whose configured version is 0, so later checks for them stop early.
 */
package io.lumine.mythiccrucible.items.updating;

import io.lumine.mythic.api.mobs.GenericCaster;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.Events;
import io.lumine.mythic.bukkit.utils.Schedulers;
import io.lumine.mythic.bukkit.utils.config.properties.Property;
import io.lumine.mythic.bukkit.utils.config.properties.PropertyHolder;
import io.lumine.mythic.bukkit.utils.config.properties.types.BooleanProp;
import io.lumine.mythic.bukkit.utils.plugin.ReloadableModule;
import io.lumine.mythic.core.config.Scope;
import io.lumine.mythic.core.constants.ItemKeys;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.core.skills.placeholders.parsers.RandomDouble;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.utils.jnbt.CompoundTag;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.CrucibleItemType;
import io.lumine.mythiccrucible.items.ItemManager;
import io.lumine.mythiccrucible.utils.NBTUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemUpdateManager extends ReloadableModule<MythicCrucible> implements PropertyHolder {

    /**
     * ENABLED is off by default. When it is off, load subscribes no handlers, so the four trigger
     * flags below have no effect.
     */
    private static final BooleanProp ENABLED = Property.Boolean(Scope.CONFIG_ITEMS, "Enabled", false);
    private static final BooleanProp ON_SCROLL = Property.Boolean(Scope.CONFIG_ITEMS, "OnScroll", true);
    private static final BooleanProp ON_INV_CLOSE = Property.Boolean(Scope.CONFIG_ITEMS, "OnInvClose", false);
    private static final BooleanProp ON_LOGIN = Property.Boolean(Scope.CONFIG_ITEMS, "OnLogin", true);
    private static final BooleanProp ON_PICKUP = Property.Boolean(Scope.CONFIG_ITEMS, "OnPickup", true);

    private final ItemManager itemManager;
    /**
     * Holds the internal names of item types whose configured version is 0. shouldUpdate fills it
     * and getUpdatedItem checks it before anything else. unload and invalidateCache clear it, so a
     * changed version is read again.
     */
    private final Set<String> noUpdateItemTypes = ConcurrentHashMap.newKeySet();

    public ItemUpdateManager(ItemManager itemManager, MythicCrucible plugin) {
        super(plugin, false);
        this.itemManager = itemManager;
        // Subscriptions are made in load, so calling it here makes the handlers active as soon as
        // the manager is built.
        load(plugin);
    }

    @Override
    public void load(MythicCrucible plugin) {
        if (!ENABLED.get(this)) return;

        // Each enabled flag adds one event subscription, and bindWith(this) attaches that
        // subscription to this module.
        if (ON_SCROLL.get(this))
            Events.subscribe(PlayerItemHeldEvent.class)
                    .handler(this::onHotbarScroll)
                    .bindWith(this);

        if (ON_LOGIN.get(this))
            Events.subscribe(PlayerJoinEvent.class)
                    .handler(this::onJoin)
                    .bindWith(this);

        if (ON_INV_CLOSE.get(this))
            Events.subscribe(InventoryCloseEvent.class)
                    .handler(this::onInventoryClose)
                    .bindWith(this);

        if (ON_PICKUP.get(this))
            Events.subscribe(PlayerAttemptPickupItemEvent.class)
                    .handler(this::onPickup)
                    .bindWith(this);
    }

    @Override
    public void unload() {
        this.noUpdateItemTypes.clear();
    }

    /**
     * Does the same clearing as unload. Call it after item definitions change, so types cached as
     * version 0 are checked again.
     */
    public void invalidateCache() {
        this.noUpdateItemTypes.clear();
    }

    /**
     * Reads the version stored in ItemKeys.VERSION. A stack with no meta or no key counts as
     * version 0, so any configured version above 0 marks it as outdated.
     */
    public int getItemVersion(ItemStack item) {
        if (!item.hasItemMeta()) return 0;
        var pdc = item.getItemMeta().getPersistentDataContainer();
        if (!pdc.has(ItemKeys.VERSION)) return 0;
        return pdc.get(ItemKeys.VERSION, PersistentDataType.INTEGER);
    }

    private void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The update runs one tick later, and the isOnline check skips players who disconnected
        // before the task ran.
        Schedulers.sync().runLater(() -> {
            if (player.isOnline())
                updateAllItems(player);
        }, 1);
    }

    private void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            updateAllItems(player);
        }
    }

    private void onHotbarScroll(PlayerItemHeldEvent event) {
        // Reads the slot being switched to, so the item is updated as it becomes the held item.
        ItemStack item = event.getPlayer().getInventory().getItem(event.getNewSlot());
        if (item == null || item.getType() == Material.AIR) return;
        updateItemIfNeeded(event.getPlayer(), item, event.getNewSlot());
    }

    private void onPickup(PlayerAttemptPickupItemEvent event) {
        ItemStack item = event.getItem().getItemStack();
        if (item.getType() == Material.AIR || !item.hasItemMeta()) return;

        // Replacing the stack on the ground entity during the pickup attempt means the player
        // collects the updated version.
        ItemStack updatedItem = getUpdatedItem(event.getPlayer(), item);
        if (updatedItem != null) {
            event.getItem().setItemStack(updatedItem);
        }
    }

    /**
     * Updates the four armor slots and the off hand through EquipmentSlot, then every numbered
     * inventory slot, skipping empty ones.
     */
    private void updateAllItems(Player player) {
        // Update armor slots
        updateArmorIfNeeded(player, EquipmentSlot.HEAD);
        updateArmorIfNeeded(player, EquipmentSlot.CHEST);
        updateArmorIfNeeded(player, EquipmentSlot.LEGS);
        updateArmorIfNeeded(player, EquipmentSlot.FEET);
        updateArmorIfNeeded(player, EquipmentSlot.OFF_HAND);

        // Update inventory
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            updateItemIfNeeded(player, item, i);
        }
    }

    /**
     * Writes the rebuilt stack back into the given slot. When getUpdatedItem returns null, the
     * inventory is left untouched.
     */
    private void updateItemIfNeeded(Player player, ItemStack item, @Nullable Integer slot) {
        ItemStack updatedItem = getUpdatedItem(player, item);

        if (updatedItem == null) return;

        if (slot != null) {
            player.getInventory().setItem(slot, updatedItem);
        } else {
            // Else replace the item wherever it is in the inventory
            player.getInventory().remove(item);
            player.getInventory().addItem(updatedItem);
        }
    }

    private void updateArmorIfNeeded(Player player, EquipmentSlot slot) {
        ItemStack currentItem = player.getInventory().getItem(slot);
        if (currentItem == null || currentItem.getType() == Material.AIR) return;

        ItemStack updatedItem = getUpdatedItem(player, currentItem);
        if (updatedItem == null) return;

        player.getInventory().setItem(slot, updatedItem);
    }

    /**
     * Example: with a configured version of 3, an item carrying version 2 returns true, and an
     * item with no version (read as 0) also returns true. A configured version of 0 turns updating
     * off for the type and caches its internal name.
     */
    private boolean shouldUpdate(ItemStack item, CrucibleItem crucibleItem) {
        int intendedVersion = crucibleItem.getMythicItem().getItemVersion().getNumeralVersion();
        if (intendedVersion == 0) {
            noUpdateItemTypes.add(crucibleItem.getInternalName());
            return false;
        }

        int onItem = getItemVersion(item);
        return onItem < intendedVersion;
    }

    /**
     * The checks run from cheapest to most specific: meta, known item, cached version-0 type,
     * version comparison. oldMeta is captured before any step changes the stack, so its
     * enchantments can be copied at the end.
     */
    private ItemStack getUpdatedItem(Player player, ItemStack item) {
        // Ignore items without ItemMeta (Most likely not a crucible item)
        if (!item.hasItemMeta()) return null;

        // Ignore items without a valid ID
        var maybeItem = itemManager.getItem(item);
        if (maybeItem.isEmpty()) return null;

        var cItem = maybeItem.get();

        // Ignore items that are marked with version 0
        if (noUpdateItemTypes.contains(cItem.getInternalName())) return null;

        // Check if we need to update the item version
        if (!shouldUpdate(item, cItem)) return null;

        // Save meta to apply after update
        ItemMeta oldMeta = item.getItemMeta();

        // Generate new item
        ItemStack newItem = MythicBukkit.inst().getItemManager().getItemStack(cItem.getInternalName(), item.getAmount());

        // Bag contents are copied only for bag items that hold something and whose inventory data
        // asks to keep them on update.
        if (cItem.getType() == CrucibleItemType.BAG && itemManager.getBagManager().hasItems(item)) {
            if (cItem.getInventoryData().saveOnItemUpdate()) {
                handleBagItemUpdate(item, newItem);
            }
        }

        // Set the item level if needed
        if (item.getPersistentDataContainer().has(MobKeys.LEVEL)) {
            // The old stack's level overwrites whatever level the fresh stack was built with.
            int currentLevel = item.getPersistentDataContainer().getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, 0);
            ItemMeta newMeta = newItem.getItemMeta();
            newMeta.getPersistentDataContainer().set(MobKeys.LEVEL, PersistentDataType.INTEGER, currentLevel);
            newItem.setItemMeta(newMeta);
        }

        // Remove augments and count slots before updating
        List<String> augmentsToApply = null;
        // Counts augment slots per type on the old item; slot types A, A, B give A=2 and B=1. The
        // count is taken before removeAllAugments is called on that item.
        java.util.Map<String, Integer> oldSlotCounts = new java.util.HashMap<>();
        if (item.getPersistentDataContainer().has(io.lumine.mythiccrucible.items.ItemDataKeys.AUGMENT_SLOTS)) {
            java.util.LinkedHashMap<java.util.UUID, String> oldSlots = item.getPersistentDataContainer()
                    .get(io.lumine.mythiccrucible.items.ItemDataKeys.AUGMENT_SLOTS, io.lumine.mythiccrucible.items.ItemDataKeys.PDC_AUGMENT_SLOTS);
            if (oldSlots != null) {
                for (String t : oldSlots.values()) {
                    oldSlotCounts.put(t, oldSlotCounts.getOrDefault(t, 0) + 1);
                }
            }
            // The names returned by removeAllAugments are kept and applied to the new item once
            // stats and slots are settled.
            augmentsToApply = this.getPlugin().getItemManager().getAugmentationManager().removeAllAugments(item);
        }

        // Update item ratio stats
        if (cItem.getMythicItem().isPreserveStatRatioOnUpdate()) {
            // Runs only when the mythic item preserves stat ratios on update; otherwise the fresh
            // stack's stats are kept as built.
            newItem = recalculateItemStats(player, item, newItem, cItem);
        }

        // Add missing empty augment slots back so re-application doesn't lose augments
        if (!oldSlotCounts.isEmpty()) {
            // Tops each slot type up to its old count. With old counts A=2 and B=1, and a fresh
            // item holding one A slot, one A slot and one B slot are added under random UUIDs.
            // Extra slots on the new item are never removed. This runs before augments are
            // re-applied, so they have slots to fill.
            ItemMeta newMeta = newItem.getItemMeta();
            PersistentDataContainer newPdc = newMeta.getPersistentDataContainer();
            java.util.LinkedHashMap<java.util.UUID, String> newSlots = newPdc.get(io.lumine.mythiccrucible.items.ItemDataKeys.AUGMENT_SLOTS, io.lumine.mythiccrucible.items.ItemDataKeys.PDC_AUGMENT_SLOTS);
            if (newSlots == null) newSlots = new java.util.LinkedHashMap<>();

            java.util.Map<String, Integer> newSlotCounts = new java.util.HashMap<>();
            for (String t : newSlots.values()) {
                newSlotCounts.put(t, newSlotCounts.getOrDefault(t, 0) + 1);
            }

            boolean slotsModified = false;
            for (java.util.Map.Entry<String, Integer> entry : oldSlotCounts.entrySet()) {
                int expected = entry.getValue();
                int current = newSlotCounts.getOrDefault(entry.getKey(), 0);
                if (expected > current) {
                    for (int i = 0; i < (expected - current); i++) {
                        newSlots.put(java.util.UUID.randomUUID(), entry.getKey());
                        slotsModified = true;
                    }
                }
            }
            // The PDC and meta are written back only when at least one slot was added.
            if (slotsModified) {
                newPdc.set(io.lumine.mythiccrucible.items.ItemDataKeys.AUGMENT_SLOTS, io.lumine.mythiccrucible.items.ItemDataKeys.PDC_AUGMENT_SLOTS, newSlots);
                newItem.setItemMeta(newMeta);
            }
        }

        // Re-apply augments if we removed them
        if (augmentsToApply != null) {
            // Each removed augment is force-applied to the new item, in the order
            // removeAllAugments returned them.
            for (String augment : augmentsToApply) {
                this.getPlugin().getItemManager().getAugmentationManager().getListener().forceApplyAugment(newItem, augment);
            }
        }

        // Apply old enchants
        if (!oldMeta.getEnchants().isEmpty()) {
            // Old enchantments are added on top of any on the fresh item. Passing false means
            // Bukkit does not ignore each enchantment's level restriction.
            ItemMeta meta = newItem.getItemMeta();
            for (var entry : oldMeta.getEnchants().entrySet()) {
                meta.addEnchant(entry.getKey(), entry.getValue(), false);
            }
            newItem.setItemMeta(meta);
        }

        // Regenerate the item with pickup skill metadata
        var profile = MythicBukkit.inst().getPlayerManager().getProfile(player.getUniqueId());
        // Building skill metadata needs a caster: the player's Mythic profile when one exists,
        // otherwise a GenericCaster wrapping the player.
        SkillCaster caster;
        if (profile.isPresent()) {
            caster = profile.get();
        } else {
            caster = new GenericCaster(BukkitAdapter.adapt(player));
        }
        // The final regeneration always uses ITEM_PICKUP trigger metadata, whatever event started
        // the update, and its result is what callers receive.
        newItem = cItem.regenerateItem(
                MythicCrucible.core().getSkillManager().getEventBus()
                        .buildSkillMetadata(
                                SkillTriggers.ITEM_PICKUP, caster, BukkitAdapter.adapt(player),
                                BukkitAdapter.adapt(player.getLocation()),
                                true),
                newItem);

        return newItem;
    }

    /**
     * For each stat key and operation in the old item's ratios, the new value is min + ratio ×
     * (max − min) of the configured RandomDouble. For example, a ratio of 0.25 with a range of 10
     * to 30 gives 15. A NaN ratio becomes 0, which gives the minimum.
     */
    private ItemStack recalculateItemStats(Player player, ItemStack item, ItemStack newItem, CrucibleItem cItem) {
        // Apply old ratios recalculated onto item stats
        var oldRatios = item.getItemMeta().getPersistentDataContainer()
                .get(MobKeys.STAT_RATIOS, MobKeys.STAT_FIELD_ITEMS);
        if (oldRatios != null) {
            ItemMeta itemMeta = newItem.getItemMeta();
            PersistentDataContainer newItemPersistentData = itemMeta.getPersistentDataContainer();
            var newItemStatMap = newItemPersistentData.get(
                    MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
            var newItemRatioMap = newItemPersistentData.get(
                    MobKeys.STAT_RATIOS, MobKeys.STAT_FIELD_ITEMS);
            for (String key : oldRatios.keySet()) {
                var operationMap = oldRatios.get(key);

                for (String operation : operationMap.keySet()) {
                    double ratioValue = operationMap.get(operation);
                    // Default ratio to a value if the ratio is invalid (NaN)
                    if (Double.isNaN(ratioValue)) {
                        ratioValue = 0.0D;
                    }
                    // Ignore a new stat ratio & modifier that don't exist or when operation type isn't the same
                    if (newItemRatioMap != null && newItemStatMap != null
                            && !(newItemRatioMap.get(key) == null || newItemStatMap.get(key) == null)) {
                        // Only keys present in both the new stat map and the new ratio map are
                        // changed, and only when the configured value for that operation is a
                        // RandomDouble. Other values stay as the fresh stack was generated.
                        Map<StatModifierType, PlaceholderDouble> newPlaceholderDouble = cItem.getStats().get(key);
                        if (!(newPlaceholderDouble.get(StatModifierType.get(operation)) instanceof RandomDouble newPlaceholderDouble1)) continue;
                        // Update ratio
                        newItemRatioMap.get(key).put(operation, ratioValue);
                        // Apply new stats with old ratio
                        double newMin = newPlaceholderDouble1.getMin();
                        double newMax = newPlaceholderDouble1.getMax();
                        newItemStatMap.get(key).put(operation, newMin + ratioValue * (newMax-newMin));
                    }
                }
            }
            // The maps are written back only when the new item had both, but the meta is set again
            // either way.
            if (newItemStatMap != null && newItemRatioMap != null) {
                // Update the item's stat maps
                newItemPersistentData.set(
                        MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS, newItemStatMap);
                newItemPersistentData.set(MobKeys.STAT_RATIOS, MobKeys.STAT_FIELD_ITEMS, newItemRatioMap);
            }
            newItem.setItemMeta(itemMeta);
        }
        return newItem;
    }

    /**
     * Copies the MYTHIC_BAG NBT compound from the old stack onto the new one by replacing the new
     * stack's meta with the result.
     */
    private void handleBagItemUpdate(ItemStack oldItem, ItemStack newItem) {
        // If both are null, skip
        if (oldItem == null && newItem == null) {
            return;
        }
        // Copy the NBT data from oldItem
        CompoundTag compoundTag = NBTUtils.getNBTData(oldItem).getCompound("MYTHIC_BAG");
        // Apply the NBT to newItem
        newItem.setItemMeta(NBTUtils.setNBTData(newItem, "MYTHIC_BAG", compoundTag).getItemMeta());
    }

    @Override
    public String getPropertyNode() {
        // The BooleanProp flags are fetched with this manager as their holder, which supplies this
        // node.
        return "Configuration.ItemUpdating";
    }
}
