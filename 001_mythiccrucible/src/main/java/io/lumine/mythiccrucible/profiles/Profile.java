/*
 * Tracks the crucible items a player has equipped in armor, offhand, custom equippable slots and
 * main hand, and sends skill triggers to them. The constructor waits for the player's data
 * asynchronously, then parseArmor fills the equipment map through updateEquippedItem.
 * updateEquippedItem checks each stack against its slot, the level requirement and the equip
 * conditions, and then either equips it or cancels. equipSlot and unequipSlot keep per-set piece
 * counts, which parseEquipmentSets turns into active set bonuses. Stat contributions are staged
 * with putValueSilently or removeValueSilently and committed by one updateDirtyStats call. The
 * runSkills variants and runTimerSkills fan out to the held item, equipped items, set bonuses and
 * external holders, after checking that the main hand has not changed.
 */
package io.lumine.mythiccrucible.profiles;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.adapters.AbstractPlayer;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.players.PlayerData;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.mechanics.MetaSkillMechanic;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythic.core.skills.variables.PlayerVariableRegistry;
import io.lumine.mythic.core.skills.variables.Variable;
import io.lumine.mythic.core.skills.variables.types.ItemVariable;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.EquippedItem;
import io.lumine.mythiccrucible.items.SkillHolder;
import io.lumine.mythiccrucible.items.ammo.ItemAmmo;
import io.lumine.mythiccrucible.items.equippables.CustomEquippable;
import io.lumine.mythiccrucible.items.equippables.CustomEquippablesManager;
import io.lumine.mythiccrucible.items.sets.EquipmentSet;
import io.lumine.mythiccrucible.items.sets.EquipmentSetBonus;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class Profile {
    @Getter
    private final MythicCrucible plugin;
    @Getter
    private Player player;
    @Getter
    private PlayerData playerData;
    public boolean apLockout = false;
    private boolean dealingDamage = false;

    //Weapons
    private int heldItemSlot = 0;
    /**
     * Last main-hand stack seen by parseWeapons, compared with equals to detect a change; null
     * until the first parse. It is set even when the item fails its checks, so a rejected item is
     * not parsed again until the hand changes.
     */
    private ItemStack heldItemStack = null;
    /**
     * Present only when the main-hand item passed every check in parseWeapons.
     */
    private Optional<CrucibleItem> heldItem = Optional.empty();
    /**
     * EquippedItem for the main hand, or null when the hand holds no equippable crucible item. It
     * is kept outside the equipment map and never goes through equipSlot, so held items never
     * count toward equipment set pieces.
     */
    private EquippedItem heldSkills;

    //Armor
    private Map<EquipSlot, EquippedItem> equipment = Maps.newConcurrentMap();
    /**
     * No code in this class reassigns this field, so hasTimerSkills() always returns true;
     * runTimerSkills does its filtering per holder instead.
     */
    private boolean hasTimerSkills = true;

    //Equipment Sets
    @Getter private Map<EquipmentSet, Integer> sets = Maps.newConcurrentMap();
    //Active given bonuses
    @Getter private Collection<EquipmentSetBonus> setBonuses = Sets.newConcurrentHashSet();

    //Externals
    private final Collection<SkillHolder> externalHolders = Sets.newConcurrentHashSet();

    private boolean cancelBowShoot = false;
    /**
     * Present only while the held item uses the ammo system; its ammo is saved before the next
     * different main-hand item is parsed.
     */
    private Optional<ItemAmmo> ammoTracker = Optional.empty();
    /**
     * Copied from the item's ammo settings when a tracker is created, and read only while
     * ammoTracker is present.
     */
    private boolean consumeAmmoOnUse = true;

    /**
     * playerData arrives later through a callback, so isValid() is false, and parseArmor,
     * refreshArmor and parseWeapons return early, until the callback has run.
     */
    public Profile(MythicCrucible plugin, Player player) {
        super();
        this.plugin = plugin;
        this.player = player;

        MythicCrucible.core().getPlayerManager().awaitProfile(player).thenAcceptSync(maybeProfile -> {
            if (maybeProfile.isPresent()) {
                MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Loaded profile for {0}", player.getName());
                this.playerData = maybeProfile.get();
                // The first full parse of armor, custom slots, weapon and sets happens here, once
                // data exists.
                this.parseArmor();
            } else {
                // playerData stays null on failure, so this profile stays invalid and its guarded
                // methods keep returning early.
                MythicLogger.error("Failed to load profile for {0}", player.getName());
            }
        });
    }

    /**
     * @return true if player data is not null
     */
    public boolean isValid() {
        return this.playerData != null;
    }

    /**
     * Removes each slot from EquipSlot.values() through unequipSlot, which lowers set piece
     * counts. It does not call clearStats, and it leaves the held item and set bonuses untouched.
     */
    public void unload() {
        for (EquipSlot slot : EquipSlot.values()) {
            this.unequipSlot(slot);
        }
    }

    public void tick() {}

    /**
     * Empty when nothing is tracked for the slot; the main-hand item is never stored here.
     */
    public Optional<EquippedItem> getEquipment(EquipSlot slot) {
        return Optional.ofNullable(this.equipment.get(slot));
    }


    /**
     * Registered holders receive every runSkills and runTimerSkills dispatch. The backing set
     * ignores a holder that is already present by equals.
     */
    public void registerExternalHolder(SkillHolder holder) {
        externalHolders.add(holder);
    }

    public void unregisterExternalHolder(SkillHolder holder) {
        externalHolders.remove(holder);
    }

    /**
     * The order matters. Armor slots and custom equippables go first so that their set pieces are
     * counted. The weapon is then parsed without committing stats, and sets are reconciled from
     * the final counts. Finally all staged stat changes are committed once.
     */
    public void parseArmor() {
        if (!isValid()) {
            MythicLogger.debug(MythicLogger.DebugLevel.INFO, "CrucibleProfile not loaded yet for {0}", player.getName());
            return;
        }
        final EntityEquipment ee = player.getEquipment();
        this.updateEquippedItem(EquipSlot.HEAD, ee.getHelmet());
        this.updateEquippedItem(EquipSlot.CHEST, ee.getChestplate());
        this.updateEquippedItem(EquipSlot.LEGS, ee.getLeggings());
        this.updateEquippedItem(EquipSlot.FEET, ee.getBoots());
        this.updateEquippedItem(EquipSlot.OFFHAND, ee.getItemInOffHand());

        this.loadCustomEquippables();
        // false defers the stat commit to the updateDirtyStats call below, so stats are applied
        // only once.
        this.parseWeapons(false);
        this.parseEquipmentSets();
        // Apply !!
        this.getPlayerData().getStatRegistry().updateDirtyStats();
    }


    /**
     * Removes the stat contributions of every equipped item and active bonus, then empties all
     * tracking and parses again. Because the equipment map is empty, updateEquippedItem finds no
     * current item and builds a fresh EquippedItem for each slot. Set counts restart from zero
     * because the map was cleared directly rather than through unequipSlot. The held item is not
     * reset here, and parseWeapons returns early if the main hand is unchanged.
     */
    public void refreshArmor() {
        if (!isValid()) return;

        for (EquippedItem equippedItem : this.equipment.values()) {
            if (equippedItem.hasStats()) {
                for (StatType stat : equippedItem.getStats().keySet()) {
                    this.getPlayerData().getStatRegistry().removeValueSilently(stat, equippedItem);
                }
            }
        }
        this.equipment.clear();

        for (EquipmentSetBonus bonus : this.setBonuses) {
            for (StatType stat : bonus.getStats().keySet()) {
                this.getPlayerData().getStatRegistry().removeValueSilently(stat, bonus);
            }
        }
        sets.clear();
        setBonuses.clear();

        parseArmor();
    }

    /**
     * Entry point for a change to a single slot. After the slot is updated, set bonuses are
     * reconciled and staged stats are committed, which updateEquippedItem alone does not do.
     */
    public Optional<EquippedItem> updateSingleEquippedItem(EquipSlot slot, ItemStack item) {
        Optional<EquippedItem> equipped = this.updateEquippedItem(slot, item);
        this.parseEquipmentSets();
        // Apply !!
        this.getPlayerData().getStatRegistry().updateDirtyStats();
        return equipped;
    }

    /**
     * Runs the same checks as updateEquippedItem, in the same order, but changes no state and
     * casts no skills. A null or air stack, or one without meta, is allowed, since that means
     * emptying the slot. A stack with meta that is not a crucible item is refused.
     */
    public boolean canEquip(EquipSlot slot, ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
            return true;
        }

        Optional<CrucibleItem> maybeItem = this.getPlugin().getItemManager().getItem(item);
        if (maybeItem.isEmpty()) {
            return false;
        }

        final CrucibleItem crucibleItem = maybeItem.get();
        if (crucibleItem.isDestroy()) {
            return false;
        }

        if (isNotSameSlot(crucibleItem, slot)) {
            return false;
        }

        if (!passesSlotEquipConditions(slot, item)) {
            return false;
        }

        int levelRequirement = crucibleItem.getLevelRequirement(item);
        // A requirement of 0 means none. For example, with a requirement of 10 and a level of 7
        // from the provider, the check refuses the item.
        if (levelRequirement != 0) {
            int l = MythicBukkit.inst().getPlayerManager().getPlayerLevelProvider().getPlayerLevel(player.getUniqueId(), crucibleItem.getLevelRequirementKey());
            if (l < levelRequirement) {
                return false;
            }
        }

        return passesItemEquipConditions(crucibleItem, item);
    }

    /**
     * Reads the slot's current stack from the player entity, so playerData must already be loaded
     * because it is dereferenced here.
     */
    public Optional<EquippedItem> updateEquippedItem(EquipSlot slot) {
        AbstractItemStack aItem = slot.get(playerData.getEntity()).orElse(null);
        ItemStack item = BukkitAdapter.adapt(aItem);
        return updateEquippedItem(slot, item);
    }

    /**
     * Returns the EquippedItem now in the slot, or empty when the slot ends up unequipped or the
     * stack was refused. A refusal also removes whatever was equipped before and clears its stats.
     * Stats are only staged; callers commit them.
     */
    public Optional<EquippedItem> updateEquippedItem(EquipSlot slot, ItemStack item) {
        EquippedItem currentItem = this.equipment.get(slot);
        // An equal stack keeps the existing EquippedItem and only swaps in the new reference.
        // Bukkit's ItemStack.equals also compares amount, so a stack that goes from 5 to 4 takes
        // the full re-equip path.
        if (currentItem != null && currentItem.getItemStack().equals(item)) {
            currentItem.setItemStack(item);
            return Optional.of(currentItem);
        }
        if (item == null || !item.hasItemMeta()) {
            if (currentItem != null) {
                currentItem.clearStats();
                this.unequipSlot(slot);
            }
            return Optional.empty();
        }

        Optional<CrucibleItem> maybeItem = this.getPlugin().getItemManager().getItem(item);
        if (maybeItem.isEmpty()) {
            if (currentItem != null) {
                currentItem.clearStats();
                this.unequipSlot(slot);
            }
            return Optional.empty();
        }
        final CrucibleItem crucibleItem = maybeItem.get();

        if (crucibleItem.isDestroy()) {
            // The given stack is emptied in place before the slot is cleared.
            item.setType(Material.AIR);
            item.setAmount(0);
            if (currentItem != null) {
                currentItem.clearStats();
                this.unequipSlot(slot);
            }
            return Optional.empty();
        }

        if (isNotSameSlot(crucibleItem, slot)) {
            // A slot mismatch and a failed item condition both cast the equip-slot requirement
            // skill. Only a failed level check casts the level requirement skill.
            return cancelEquip(currentItem, crucibleItem.getEquipSlotRequirementSkill());
        }

        if (!passesSlotEquipConditions(slot, item)) {
            return cancelEquip(currentItem, crucibleItem.getEquipSlotRequirementSkill());
        }

        int levelRequirement = crucibleItem.getLevelRequirement(item);
        if (levelRequirement != 0) {
            int l = MythicBukkit.inst().getPlayerManager().getPlayerLevelProvider().getPlayerLevel(player.getUniqueId(), crucibleItem.getLevelRequirementKey());
            if (l < levelRequirement) {
                return cancelEquip(currentItem, crucibleItem.getLevelRequirementSkill());
            }
        }

        if (!passesItemEquipConditions(crucibleItem, item)) {
            return cancelEquip(currentItem, crucibleItem.getEquipSlotRequirementSkill());
        }

        // Unequipping first lowers the set count before equipSlot raises it. Without this step,
        // replacing one piece of a set with another would count the set twice.
        if (currentItem != null) {
            this.unequipSlot(slot);
        }
        EquippedItem newItem = new EquippedItem(this, crucibleItem, item, slot, currentItem);
        this.equipSlot(slot, newItem);

        return Optional.of(newItem);
    }

    /**
     * Returns true when the item may not go in the slot. An item with no slot key is refused only
     * by custom equippable slots. An item whose slot is NONE matches when its key equals the
     * slot's check key. Any other item matches when both check keys are equal, ignoring case. For
     * example, a keyless item is refused for a CustomEquippable slot but accepted for HEAD.
     */
    private boolean isNotSameSlot(CrucibleItem crucibleItem, EquipSlot slot) {
        final String itemSlotKey = crucibleItem.getEquipSlotKey();

        if (itemSlotKey == null) {
            return slot instanceof CustomEquippable;
        }

        EquipSlot equipSlot = crucibleItem.getEquipSlot();
        if (equipSlot == EquipSlot.NONE) {
            return !slot.getSlotToCheck().equalsIgnoreCase(itemSlotKey);
        }
        return !equipSlot.getSlotToCheck().equalsIgnoreCase(slot.getSlotToCheck());
    }

    /**
     * Only custom equippable slots with conditions are checked. Every condition must pass, and
     * checking stops at the first failure.
     */
    private boolean passesSlotEquipConditions(EquipSlot slot, ItemStack item) {
        if (!(slot instanceof CustomEquippable customEquippable) || customEquippable.getEquipConditions().isEmpty()) {
            return true;
        }

        SkillMetadataImpl metadata = createEquipMetadata(item);
        for (SkillCondition condition : customEquippable.getEquipConditions()) {
            if (!condition.evaluateCaster(metadata)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty condition list passes; otherwise every condition must pass, and checking stops at
     * the first failure.
     */
    private boolean passesItemEquipConditions(CrucibleItem crucibleItem, ItemStack item) {
        if (crucibleItem.getEquipConditions().isEmpty()) {
            return true;
        }

        SkillMetadataImpl metadata = createEquipMetadata(item);
        for (SkillCondition condition : crucibleItem.getEquipConditions()) {
            if (!condition.evaluateCaster(metadata)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The conditions see the player as caster, trigger, origin location and entity target. The
     * stack being equipped is stored under the "item" metadata key.
     */
    private SkillMetadataImpl createEquipMetadata(ItemStack item) {
        final AbstractPlayer aPlayer = BukkitAdapter.adapt(player);
        final SkillCaster caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
        final SkillMetadataImpl metadata = new SkillMetadataImpl(SkillTriggers.API, caster, aPlayer);
        metadata.setOrigin(aPlayer.getLocation());
        metadata.setEntityTarget(aPlayer);
        metadata.setMetadata("item", item);
        return metadata;
    }

    /**
     * The main hand uses the same slot-matching rule, with HAND as the slot.
     */
    private boolean cannotEquipInHand(CrucibleItem crucibleItem) {
        return isNotSameSlot(crucibleItem, EquipSlot.HAND);
    }

    @NotNull
    private Optional<EquippedItem> cancelEquip(EquippedItem currentItem, String crucibleItem) {
        if (currentItem != null) {
            currentItem.clearStats();
            this.unequipSlot(currentItem.getSlot());
        }
        if (crucibleItem != null) {
            MythicBukkit.inst().getAPIHelper().castSkill(this.player, crucibleItem);
        }

        return Optional.empty();
    }

    /**
     * Raises the piece count of the item's equipment set, starting at 1 when the set is absent.
     * For example, equipping a helmet and boots from the same set gives a count of 2.
     */
    private void equipSlot(EquipSlot slot, EquippedItem item) {
        if (item.getSkilledItem() != null && item.getSkilledItem() instanceof CrucibleItem crucibleItem && crucibleItem.getEquipmentSet().isPresent()) {
            this.sets.compute(crucibleItem.getEquipmentSet().get(), (k, v) -> {
                if (v == null) {
                    return 1;
                }
                return v + 1;
            });
        }

        this.equipment.put(slot, item);
    }

    /**
     * Lowers the set count and removes the key when it reaches 0, so the sets map only ever holds
     * positive counts. An absent count throws IllegalStateException.
     */
    private void unequipSlot(EquipSlot slot) {
        EquippedItem item = this.equipment.remove(slot);
        if (item == null) {
            return;
        }

        if (item.getSkilledItem() != null && item.getSkilledItem() instanceof CrucibleItem crucibleItem && crucibleItem.getEquipmentSet().isPresent()) {
            this.sets.compute(crucibleItem.getEquipmentSet().get(), (k, v) -> {
                if (v == null) {
                    throw new IllegalStateException("???");
                }
                if (--v <= 0) {
                    return null;
                }
                return v;
            });
        }
    }

    /**
     * Bonuses whose set no longer has enough pieces are removed first, and their stats are removed
     * with them. Bonuses for the current counts are then added, and the contains check skips any
     * that are already active. For example, dropping from 4 pieces to 2 removes a 4-piece bonus
     * while 2-piece bonuses stay. Stats are only staged here; the caller commits them.
     */
    private void parseEquipmentSets() {
        if (sets.isEmpty() && setBonuses.isEmpty()) {
            return;
        }

        setBonuses.removeIf(bonus -> {
            if (!isBonusValid(bonus)) {
                for (StatType stat : bonus.getStats().keySet()) {
                    this.getPlayerData().getStatRegistry().removeValueSilently(stat, bonus);
                }
                return true;
            }

            return false;
        });

        for (var entry : sets.entrySet()) {
            final EquipmentSet set = entry.getKey();
            final Integer pieces = entry.getValue();
            for (EquipmentSetBonus bonus : set.getBonuses(pieces)) {
                if (!setBonuses.contains(bonus)) {
                    setBonuses.add(bonus);
                    for (var statEntry : bonus.getStats().entrySet()) {
                        final StatType statType = statEntry.getKey();
                        for (var valueEntry : statEntry.getValue().entrySet()) {
                            final StatModifierType operation = valueEntry.getKey();
                            this.getPlayerData().getStatRegistry().putValueSilently(statType, bonus, operation,
                                    valueEntry.getValue().get());
                        }
                    }
                }
            }
        }
    }

    /**
     * A bonus is valid while its set's counted pieces meet its requirement: with 3 pieces, a bonus
     * needing 2 holds and one needing 4 does not.
     */
    private boolean isBonusValid(EquipmentSetBonus bonus) {
        Integer pieces = sets.get(bonus.getSet());
        if (pieces == null) {
            return false;
        }

        return pieces >= bonus.getPieces();
    }

    /**
     * For each custom slot type, the player variable at the slot's key decides the contents. If
     * the variable is an ItemVariable, its item is equipped. If that item is refused, the variable
     * is removed and the item is given back to the player. If there is no item variable, the slot
     * is emptied and any stack that was equipped there is given back. existingItem is captured
     * before the update because the update removes it from the map.
     */
    private void loadCustomEquippables() {
        PlayerVariableRegistry variableRegistry = this.getPlayerData().getVariables();
        CustomEquippablesManager customEquippableManager = this.getPlugin().getItemManager().getCustomEquippablesManager();
        for (String slotType : customEquippableManager.getCustomEquippableTypes()) {
            CustomEquippable customEquippable = customEquippableManager.getCustomEquippable(slotType);
            if (customEquippable == null) continue;
            ItemStack existingItem = getEquipment(customEquippable)
                    .map(EquippedItem::getItemStack)
                    .orElse(null);
            Variable variable = variableRegistry.get(customEquippable.getVariableKey());
            if (variable instanceof ItemVariable itemVariable) {
                BukkitItemStack variableItem = itemVariable.get();
                ItemStack bukkitItem = variableItem == null ? null : (ItemStack) BukkitAdapter.adapt(variableItem);
                Optional<EquippedItem> equipped = updateEquippedItem(customEquippable, bukkitItem);
                // A null variable item also returns empty, but there is nothing to give back, so
                // only a refused real item is returned.
                if (bukkitItem != null && equipped.isEmpty()) {
                    variableRegistry.remove(customEquippable.getVariableKey());
                    giveOrDropItem(bukkitItem);
                }
            } else {
                updateEquippedItem(customEquippable, null);
                if (existingItem != null) {
                    giveOrDropItem(existingItem);
                }
            }
        }
    }

    /**
     * Null or air stacks are ignored. A clone is added to the inventory, and whatever does not fit
     * is dropped at the player's location.
     */
    private void giveOrDropItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        HashMap<Integer, ItemStack> leftovers = this.player.getInventory().addItem(item.clone());
        leftovers.values().forEach(leftover ->
                this.player.getWorld().dropItemNaturally(this.player.getLocation(), leftover)
        );
    }

    /**
     * heldSkills and heldItemStack are left as they are, so parseWeapons still treats the same
     * held stack as unchanged and returns early.
     */
    public void clearWeapon() {
        heldItem = Optional.empty();
        ammoTracker = Optional.empty();
    }

    /**
     * When nothing has been parsed yet, only a non-air item in the hand counts as a change;
     * otherwise the stack is compared by equals. A change triggers a full parse that also commits
     * stats.
     */
    private void validateHeldItem() {
        if (!isValid()) return;

        final ItemStack currentItem = player.getEquipment().getItemInMainHand();
        boolean changed;
        if (heldItemStack == null) {
            changed = currentItem != null && currentItem.getType() != Material.AIR;
        } else {
            changed = !heldItemStack.equals(currentItem);
        }
        if (changed) {
            this.parseWeapons(true);
        }
    }

    public synchronized void parseWeapons() {
        this.parseWeapons(true);
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the reset and rebuild of the held
     * item state. Each refusal path clears the previous held item's stats and leaves heldSkills
     * null.
     */
    private synchronized void parseWeapons(boolean updateStats) {
        if (!isValid()) {
            MythicLogger.debug(MythicLogger.DebugLevel.INFO, "CrucibleProfile not loaded yet for {0}", this.player.getName());
            return;
        }

        //Cache and confirm loaded
        Player player = this.getPlayer();
        ItemStack item = player.getEquipment().getItemInMainHand();

        //If No Change; bail
        if (heldItemStack != null && heldItemStack.equals(item)) {
            // The stack is equal but may be a different object, so the stored references are
            // refreshed.
            this.heldItemStack = item;
            if (heldSkills != null) {
                this.heldSkills.setItemStack(item);
            }
            return;
        }

        //Parse Weapon
        if (ammoTracker.isPresent()) {
            // Ammo from the previous weapon is saved before the tracker is dropped below.
            ammoTracker.get().saveAmmo();
        }

        MythicLogger.debug(MythicLogger.DebugLevel.INFO, "Parsing Weapon for {0}", player.getName());
        this.heldItemStack = item;
        this.heldItemSlot = this.getPlayer().getInventory().getHeldItemSlot();
        this.heldItem = Optional.empty();
        this.cancelBowShoot = false;
        this.ammoTracker = Optional.empty();

        // The previous held EquippedItem is kept so that its stats can be cleared on refusal, or
        // passed to the new EquippedItem.
        EquippedItem currentItem = this.heldSkills;
        this.heldSkills = null;

        Optional<CrucibleItem> ci = MythicCrucible.inst().getItemManager().getItem(item);
        // item in hand is not a crucible item
        if (!ci.isPresent()) {
            if (currentItem != null) {
                currentItem.clearStats();
            }
            return;
        }
        final CrucibleItem crucibleItem = ci.get();

        if (crucibleItem.isDestroy()) {
            item.setType(Material.AIR);
            item.setAmount(0);
            if (currentItem != null) {
                currentItem.clearStats();
            }
            return;
        }

        if (cannotEquipInHand(crucibleItem)) {
            if (currentItem != null) {
                currentItem.clearStats();
            }

            if (crucibleItem.getEquipSlotRequirementSkill() != null) {
                MythicBukkit.inst().getAPIHelper().castSkill(player, crucibleItem.getEquipSlotRequirementSkill());
            }
            return;
        }

        int levelRequirement = crucibleItem.getLevelRequirement(item);
        if (levelRequirement != 0) {
            int l = MythicBukkit.inst().getPlayerManager().getPlayerLevelProvider().getPlayerLevel(player.getUniqueId(), crucibleItem.getLevelRequirementKey());
            if (l < levelRequirement) {
                if (currentItem != null) {
                    currentItem.clearStats();
                }

                if (crucibleItem.getLevelRequirementSkill() != null) {
                    MythicBukkit.inst().getAPIHelper().castSkill(player, crucibleItem.getLevelRequirementSkill());
                }
                return;
            }
        }

        // These are the same checks as passesItemEquipConditions, with the stack under the "item"
        // metadata key.
        if (!crucibleItem.getEquipConditions().isEmpty()) {
            final AbstractPlayer aPlayer = BukkitAdapter.adapt(player);
            final SkillCaster caster = MythicBukkit.inst().getSkillManager().getCaster(aPlayer);
            final SkillMetadataImpl metadata = new SkillMetadataImpl(SkillTriggers.API, caster, aPlayer);
            metadata.setOrigin(aPlayer.getLocation());
            metadata.setEntityTarget(aPlayer);
            metadata.setMetadata("item", item);
            boolean pass = true;
            for (SkillCondition condition : crucibleItem.getEquipConditions()) {
                if (!condition.evaluateCaster(metadata)) {
                    pass = false;
                    break;
                }
            }

            if (!pass) {
                if (currentItem != null) {
                    currentItem.clearStats();
                }

                if (crucibleItem.getEquipSlotRequirementSkill() != null) {
                    MythicBukkit.inst().getAPIHelper().castSkill(player, crucibleItem.getEquipSlotRequirementSkill());
                }
                return;
            }
        }

        this.heldItem = ci;
        this.heldSkills = new EquippedItem(this, crucibleItem, item, EquipSlot.HAND, currentItem);

        // The flag below only changes when a new ammo-using item is parsed.
        if (ci.get().getUseAmmoSystem()) {
            this.ammoTracker = Optional.of(new ItemAmmo(this, crucibleItem));
            this.consumeAmmoOnUse = crucibleItem.getAmmo().getConsumeAmmoOnUseTrigger();
        }

        // Apply!
        if (updateStats) {
            this.getPlayerData().getStatRegistry().updateDirtyStats();
        }
    }

    public boolean runSkills(SkillTrigger cause, AbstractEntity trigger) {
        return this.runSkills(cause, null, trigger, null);
    }

    public boolean runSkills(SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger) {
        return this.runSkills(cause, origin, trigger, null);
    }

    /**
     * The USE trigger with a held item takes a separate path: only the held item's skills run, and
     * its result is returned. With ammo and consume-on-use enabled, any mechanic or meta skill on
     * cooldown fails the use before ammo is spent. Otherwise one unit is consumed, and running out
     * executes the empty skill on the player and fails the use.
     */
    public boolean runSkills(SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
        // Sanity check that we have the same item in mainhand from last save-
        // we don't want jank inconsistency messing with things
        this.validateHeldItem();

        if (cause == SkillTriggers.USE && heldSkills != null) {
            Queue<SkillMechanic> mechanics = heldSkills.getSkills(cause);

            if (ammoTracker.isPresent() && consumeAmmoOnUse) {
                for (SkillMechanic skill : mechanics) {
                    if (skill.onCooldown(playerData)) {
                        MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Item Use Failed: item uses ammo and skill on cooldown");
                        return false;
                    }
                    if (skill instanceof MetaSkillMechanic metaSkill) {
                        if (metaSkill.getSkill().onCooldown(playerData)) {
                            MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Item Use Failed: item uses ammo and skill on cooldown 2");
                            return false;
                        }
                    }
                }

                // useAmmo(1) returning false means the ammo is empty, so the use fails and the
                // held skills do not run.
                if (!ammoTracker.get().useAmmo(1)) {
                    ammoTracker.get().getItemAmmoData().getAmmoEmptySkill().ifPresentOrElse(emptySkill -> {
                        final HashSet<AbstractEntity> targets = new HashSet<>();
                        targets.add(playerData.getEntity());
                        emptySkill.execute(cause, playerData, trigger, origin, targets, null, 1.0f);
                    }, () -> {
                        MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,
                                "Empty Skill for " + ammoTracker.get().getItem().getMythicItem().getInternalName() + " is Not Available");
                    });
                    return false;
                }
            }

            MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Executing Ammo skill");

            return heldSkills.runSkills(this.playerData, cause, origin, trigger, transformer);
        }

        // Every holder group runs, with no short-circuit, and the result is true if any holder
        // returned true.
        boolean cancel = false;

        // Run cause skills for listeners
        if (heldSkills != null) {
            cancel = heldSkills.runSkills(this.playerData, cause, origin, trigger, transformer);
        }

        for (SkillHolder holder : this.equipment.values()) {
            if (holder.runSkills(this.playerData, cause, origin, trigger, transformer)) {
                cancel = true;
            }
        }

        for (SkillHolder holder : setBonuses) {
            if (holder.runSkills(this.playerData, cause, origin, trigger, transformer)) {
                cancel = true;
            }
        }

        for (SkillHolder holder : externalHolders) {
            if (holder.runSkills(this.playerData, cause, origin, trigger, transformer)) {
                cancel = true;
            }
        }

        return cancel;
    }

    /**
     * @param parent for targeter, trigger, etc
     * @param data   metadata from parent
     */
    public void runSkills(IParentSkill parent, SkillMetadata data) {
        // Sanity check that we have the same item in mainhand from last save-
        // we don't want jank inconsistency messing with things
        this.validateHeldItem();

        // Dispatches to the same four holder groups as the trigger variant, but with no USE or
        // ammo handling and no result.
        if (heldSkills != null) {
            heldSkills.runSkills(parent, data);
        }

        for (SkillHolder holder : this.equipment.values()) {
            holder.runSkills(parent, data);
        }

        for (EquipmentSetBonus bonus : setBonuses) {
            bonus.runSkills(parent, data);
        }

        for (SkillHolder holder : this.externalHolders) {
            holder.runSkills(parent, data);
        }
    }

    public boolean hasTimerSkills() {
        return hasTimerSkills;
    }

    /**
     * Returns early for an offline caster, then runs timer skills for each holder that reports
     * having any.
     */
    public void runTimerSkills(AbstractPlayer caster, long timer) {
        if (!caster.isOnline()) {
            return;
        }

        if (heldSkills != null && heldSkills.hasTimerSkills()) {
            heldSkills.runTimerSkills(playerData, timer);
        }

        this.equipment.values().forEach(holder -> {
            if (holder.hasTimerSkills()) holder.runTimerSkills(playerData, timer);
        });

        this.setBonuses.forEach(holder -> {
            if (holder.hasTimerSkills()) holder.runTimerSkills(playerData, timer);
        });

        this.externalHolders.forEach(holder -> {
            if (holder.hasTimerSkills()) holder.runTimerSkills(playerData, timer);
        });
    }

    public Optional<ItemAmmo> getAmmoTracker() {
        return ammoTracker;
    }

    /**
     * Before player data loads, this falls back to adapting the Bukkit player directly.
     */
    public AbstractEntity getEntity() {
        if (playerData == null) {
            return BukkitAdapter.adapt(player);
        }
        return playerData.getEntity();
    }

    /**
     * Reads from playerData directly, so it needs loaded player data.
     */
    public AbstractLocation getLocation() {
        return playerData.getLocation();
    }
}
