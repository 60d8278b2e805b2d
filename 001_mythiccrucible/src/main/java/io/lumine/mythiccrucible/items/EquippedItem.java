package io.lumine.mythiccrucible.items;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.constants.MobKeys;
import io.lumine.mythic.core.drops.EquipSlot;
import io.lumine.mythic.core.players.PlayerData;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatSource;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythiccrucible.items.augments.AugmentItemContext;
import io.lumine.mythiccrucible.profiles.Profile;
import io.lumine.mythiccrucible.skills.SkilledItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * A Crucible item worn or held in one slot of a player's profile. While it is equipped its stats
 * are in the player's stat registry (with this object as their source) and its skills, and those
 * of the augments socketed into the stack, run for the profile's triggers and timer.
 */
public class EquippedItem implements SkillHolder, StatSource {
    private final Profile profile;
    private final CrucibleItem crucibleItem;
    @Getter private final EquipSlot slot;
    @Getter @Setter private ItemStack itemStack;

    /** Stat values read from the stack, per stat and operation. */
    @Getter private final Map<StatType, Map<StatModifierType, Double>> stats = Maps.newLinkedHashMap();

    /** The augments filled into the stack's slots, in slot order. */
    private final List<AugmentItemContext> augments = new LinkedList<>();

    /**
     * The previous item of the slot, if any, gives up its stats first, so two items never count
     * for the same slot. The new stats are put in silently; the profile applies them.
     */
    public EquippedItem(Profile profile, CrucibleItem crucibleItem, ItemStack itemStack, EquipSlot slot, EquippedItem previous) {
        this.profile = profile;
        this.crucibleItem = crucibleItem;
        this.itemStack = itemStack;
        this.slot = slot;

        if (previous != null && previous != this) {
            previous.clearStats();
        }

        readStats();
        applyStats();
        readAugments();
    }

    private void readAugments() {
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return;
        }
        var filled = itemStack.getItemMeta().getPersistentDataContainer().get(ItemDataKeys.AUGMENT_SLOTS_DATA, ItemDataKeys.PDC_AUGMENT_DATA);
        if (filled == null) {
            return;
        }
        for (String name : filled.values()) {
            crucibleItem.getManager().getItem(name).map(CrucibleItem::getAugmentData).ifPresent(augments::add);
        }
    }

    public SkilledItem getSkilledItem() {
        return crucibleItem;
    }

    /**
     * Stats rolled onto the stack (with augment stats folded in) are used when present, with the
     * item's upgrade level applied. A stack without stored stats uses the item's configured
     * stats.
     */
    private void readStats() {
        if (itemStack != null && itemStack.hasItemMeta()) {
            var pdc = itemStack.getItemMeta().getPersistentDataContainer();
            if (pdc.has(MobKeys.STATS)) {
                var stored = pdc.get(MobKeys.STATS, MobKeys.STAT_FIELD_ITEMS);
                if (stored != null) {
                    for (var statEntry : stored.entrySet()) {
                        var maybeStat = MythicBukkit.inst().getStatManager().getStat(statEntry.getKey());
                        if (maybeStat.isEmpty()) {
                            continue;
                        }
                        var values = stats.computeIfAbsent(maybeStat.get(), s -> Maps.newHashMap());
                        for (var opEntry : statEntry.getValue().entrySet()) {
                            try {
                                values.put(StatModifierType.valueOf(opEntry.getKey()), opEntry.getValue());
                            } catch (IllegalArgumentException ignored) {
                                // an operation name that is no longer known is skipped
                            }
                        }
                    }
                    if (pdc.has(MobKeys.LEVEL, PersistentDataType.INTEGER)) {
                        crucibleItem.getUpgradeData().ifPresent(upgrade -> {
                            int level = pdc.getOrDefault(MobKeys.LEVEL, PersistentDataType.INTEGER, upgrade.getDefaultLevel());
                            upgrade.modifyStats(stats, level, crucibleItem.getItemData());
                        });
                    }
                    return;
                }
            }
        }

        for (var entry : crucibleItem.getStats().entrySet()) {
            var maybeStat = MythicBukkit.inst().getStatManager().getStat(entry.getKey().toUpperCase());
            if (maybeStat.isEmpty()) {
                continue;
            }
            var values = stats.computeIfAbsent(maybeStat.get(), s -> Maps.newHashMap());
            for (var opEntry : entry.getValue().entrySet()) {
                values.put(opEntry.getKey(), opEntry.getValue().get());
            }
        }
    }

    private void applyStats() {
        PlayerData data = profile.getPlayerData();
        if (data == null) {
            return;
        }
        for (var statEntry : stats.entrySet()) {
            for (var valueEntry : statEntry.getValue().entrySet()) {
                data.getStatRegistry().putValueSilently(statEntry.getKey(), this, valueEntry.getKey(), valueEntry.getValue());
            }
        }
    }

    public boolean hasStats() {
        return !stats.isEmpty();
    }

    /**
     * Takes this item's stats out of the player's stat registry and recomputes the changed stats.
     */
    public void clearStats() {
        PlayerData data = profile.getPlayerData();
        if (data == null || stats.isEmpty()) {
            return;
        }
        for (StatType stat : stats.keySet()) {
            data.getStatRegistry().removeValueSilently(stat, this);
        }
        data.getStatRegistry().updateDirtyStats();
    }

    @Override
    public Queue<SkillMechanic> getSkills(SkillTrigger trigger) {
        // An empty queue rather than null, so callers may iterate it directly.
        Queue<SkillMechanic> skills = crucibleItem.getSkills(trigger).orElseGet(LinkedList::new);
        if (augments.isEmpty()) {
            return skills;
        }
        // A new queue, so the augments' skills are never added to the item's own.
        Queue<SkillMechanic> all = new LinkedList<>(skills);
        for (AugmentItemContext augment : augments) {
            if (augment.hasMechanics(trigger)) {
                all.addAll(augment.getMechanics(trigger));
            }
        }
        return all;
    }

    @Override
    public boolean hasTimerSkills() {
        return crucibleItem.hasTimerSkills() || augments.stream().anyMatch(AugmentItemContext::hasTimerSkills);
    }

    private void describe(SkillMetadata meta) {
        meta.getVariables().putString("equip-slot", slot.getSlotToCheck());
        meta.setMetadata("item-equip-slot", slot.getSlotToCheck());
        if (itemStack != null) {
            meta.setMetadata("item", itemStack);
        }
    }

    /**
     * Runs the skills for the cause with the item's slot and stack in the metadata. True when the
     * triggered skill asked to cancel the cause.
     */
    @Override
    public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
        Queue<SkillMechanic> skills = getSkills(cause);
        if (skills.isEmpty()) {
            return false;
        }
        TriggeredSkill ts = new TriggeredSkill(cause, caster, origin, trigger, skills, true, meta -> {
            describe(meta);
            if (transformer != null) {
                transformer.accept(meta);
            }
        });
        return ts.getCancelled();
    }

    @Override
    public void runSkills(IParentSkill parent, SkillMetadata data) {
        Queue<SkillMechanic> skills = getSkills(data.getCause());
        if (skills.isEmpty()) {
            return;
        }
        // The clone keeps the slot and stack out of the parent's metadata.
        SkillMetadata meta = data.deepClone();
        describe(meta);
        for (SkillMechanic mechanic : skills) {
            if (mechanic.isUsableFromSkill(meta)) {
                mechanic.execute(meta);
            }
        }
    }

    /**
     * A timer skill with interval N ticks fires on every clock run whose count is a multiple of
     * N divided by the host clock interval.
     */
    @Override
    public void runTimerSkills(SkillCaster caster, long timer) {
        if (!hasTimerSkills()) {
            return;
        }
        SkillMetadata data = new SkillMetadataImpl(SkillTriggers.TIMER, caster, null);
        data.setPower(caster.getPower());
        describe(data);

        double clockInterval = Math.max(1, MythicBukkit.inst().getConfiguration().getClockIntervalMain());
        Queue<SkillMechanic> timerSkills = new LinkedList<>();
        if (crucibleItem.hasTimerSkills()) {
            timerSkills.addAll(crucibleItem.getTimerSkills());
        }
        for (AugmentItemContext augment : augments) {
            if (augment.hasTimerSkills()) {
                timerSkills.addAll(augment.getTimerSkills());
            }
        }
        for (SkillMechanic skill : timerSkills) {
            if (timer % (skill.getTimerInterval() / clockInterval) == 0.0 && skill.isUsableFromCaster(data)) {
                skill.execute(data);
            }
        }
    }
}
