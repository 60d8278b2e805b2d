/*
 * Parses one set bonus from a config map: the Pieces threshold, Skills lines turned into
 * mechanics, and Stats lines turned into stat modifiers. Mechanics are grouped by trigger in a map
 * of queues, except timer lines, which go to a separate queue that stays null until one is loaded.
 * The runSkills methods look up the queue for a trigger and run it with an equip-slot variable
 * holding the set's key, while runTimerSkills runs the timer queue on clock ticks.
 */
package io.lumine.mythiccrucible.items.sets;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.logging.MythicLogger.DebugLevel;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillMetadataImpl;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.TriggeredSkill;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythic.core.skills.stats.StatSource;
import io.lumine.mythic.core.skills.stats.StatType;
import io.lumine.mythiccrucible.MythicCrucible;
import io.lumine.mythiccrucible.items.SkillHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jetbrains.annotations.NotNull;

public class EquipmentSetBonus implements Comparable<EquipmentSetBonus>, SkillHolder, StatSource {
    @Getter private EquipmentSet set;
    @Getter protected int pieces;

    private boolean valid = false;
    /**
     * Holds one value per modifier type for each stat; a later Stats line with the same stat and
     * operation replaces the earlier one.
     */
    @Getter private Map<StatType, Map<StatModifierType, PlaceholderDouble>> stats = Maps.newConcurrentMap();
    private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
    /**
     * Null means no timer line was loaded, and hasTimerSkills relies on that.
     */
    private Queue<SkillMechanic> timerMechanics = null;


    /**
     * Throws if Pieces is absent or not an Integer, and the calling EquipmentSet logs and drops
     * the bonus; bad individual skill or stat lines are handled inside the loops instead.
     */
    public EquipmentSetBonus(EquipmentSetManager manager, EquipmentSet equipmentSet, Map<?,?> data) {
        this.set = equipmentSet;

        // Load pieces
        this.pieces = (int) data.get("Pieces");

        // Load skills
        List<String> mechanics = (List<String>) data.get("Skills");
        if (mechanics != null) {
            for (String s : mechanics) {

                MythicLogger.debug(DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
                // The line goes through unparseBlock and is then resolved by getMechanic against
                // the set's file; a null result drops the line with only a debug message.
                s = MythicLineConfigImpl.unparseBlock(s);

                SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(equipmentSet.getScope(), s);

                int interval = 1;
                if(ms != null) {
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill found.");

                    // parse timer skills
                    if(s.contains("~onTimer")) {
                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");

                        // get timer
                        Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                        Matcher Rmatcher = Rpattern.matcher(s);

                        Rmatcher.find();

                        try {
                            interval = Integer.parseInt(Rmatcher.group(1));
                        } catch(Exception e) {
                            MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
                            continue;
                        }

                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);
                        // The interval is stored on the mechanic itself and read back in
                        // runTimerSkills; the timer queue is created when the first timer line is
                        // added.
                        ms.setTimerInterval(interval);
                        if (this.timerMechanics == null) this.timerMechanics = new LinkedList<>();
                        this.timerMechanics.add(ms);
                        continue;

                    } else if(s.contains("~onSignal:")) {
                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is Signal.");

                        // Signal lines are filed under the SIGNAL trigger rather than the
                        // mechanic's own trigger; the captured name goes only to the debug log.
                        Pattern Rpattern = Pattern.compile("~onSignal:([a-zA-Z0-9_-]*)");
                        Matcher Rmatcher = Rpattern.matcher(s);

                        Rmatcher.find();

                        String signal;
                        try {
                            signal = Rmatcher.group(1);
                        } catch (Exception e) {
                            MythicLogger.error("Error parsing Signal skill, invalid signal specified (contains invalid characters). AbstractSkill=" + s);
                            continue;
                        }

                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "AbstractSkill set on Signal with index " + signal);
                        this.saveSkill(SkillTriggers.SIGNAL, ms);
                        continue;

                    } else {
                        MythicLogger.debug(DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                        // Any other line is queued under the trigger that its mechanic reports.
                        this.saveSkill(ms.getTrigger(), ms);
                        continue;
                    }

                } else {
                    MythicLogger.debug(DebugLevel.SKILL_CHECK, "Base skill was not found.");
                }
            }
        }

        // Load stats
        List<String> stats = (List<String>) data.get("Stats");
        if (stats != null) {
            for (String stat : stats) {
                try {
                    // Each line is split on single spaces into type, value and an optional
                    // operation, so "<stat> 5" gives an ADDITIVE 5 and a third word selects the
                    // operation through StatModifierType.get. An unknown stat type is skipped
                    // silently, and a line without a value throws and is caught with a stack
                    // trace.
                    String[] split = stat.split(" ");
                    String strType = split[0];

                    Optional<StatType> type = MythicBukkit.inst().getStatManager().getStat(strType);
                    if (type.isEmpty()) continue;

                    PlaceholderDouble value = PlaceholderDouble.of(split[1]);

                    // Get operation, default to ADDITIVE
                    StatModifierType operation;
                    if (split.length > 2) {
                        operation = StatModifierType.get(split[2]);
                    } else {
                        operation = StatModifierType.ADDITIVE;
                    }

                    this.stats.computeIfAbsent(type.get(), t -> Maps.newHashMap()).put(operation, value);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        this.valid = true;
    }

    @Override
    public int compareTo(@NotNull EquipmentSetBonus o) {
        // Orders bonuses by ascending piece threshold.
        return this.pieces - o.pieces;
    }

    /**
     * Creates the trigger's queue on first use and then appends, so mechanics run in config order.
     */
    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        if (!mechanics.containsKey(trigger))
            mechanics.put(trigger, new LinkedList<>());

        mechanics.get(trigger).add(skill);
    }

    public boolean hasMechanics() {
        return !this.mechanics.isEmpty();
    }

    public boolean hasMechanics(SkillTrigger cause) {
        return this.mechanics.containsKey(cause);
    }

    public Queue<SkillMechanic> getMechanics(SkillTrigger cause) {
        return this.mechanics.get(cause);
    }

    @Override
    public boolean hasTimerSkills() {
        return this.timerMechanics != null;
    }

    @Override
    public void runSkills(IParentSkill from, SkillMetadata data) {
        Queue<SkillMechanic> skills = this.getSkills(data.getCause());
        if (skills == null || skills.isEmpty()) return;

        // The equip-slot variable is written into the metadata returned by deepClone rather than
        // into data, and each mechanic runs only if isUsableFromSkill accepts that metadata.
        SkillMetadata meta = data.deepClone();
        meta.getVariables().putString("equip-slot", this.set.getPropertyNode());

        for (SkillMechanic mechanic : skills) {
            if (mechanic.isUsableFromSkill(meta)) {
                mechanic.execute(meta);
            }
        }
    }

    @Override
    public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
        Queue<SkillMechanic> skills = this.getSkills(cause);
        if (skills == null || skills.isEmpty()) return false;

        // Passes the queue to TriggeredSkill with a callback that sets equip-slot first and then
        // applies the optional transformer, which can therefore overwrite the variable. The result
        // is that TriggeredSkill's cancelled flag.
        TriggeredSkill ts = new TriggeredSkill(cause, caster, origin, trigger, skills, true, meta -> {
            meta.getVariables().putString("equip-slot", this.set.getPropertyNode());
            if (transformer != null) transformer.accept(meta);
        });
        return ts.getCancelled();
    }

    @Override
    public void runTimerSkills(SkillCaster caster, long timer) {
        // Timer skills run only for an online player. Callers must check hasTimerSkills first,
        // because getTimerSkills is null when no timer line was loaded.
        if (!caster.getEntity().asPlayer().isOnline()) return;

        SkillMetadata data = new SkillMetadataImpl(SkillTriggers.TIMER, caster, null);
        data.setPower(caster.getPower());
        // Timer metadata takes its power from the caster and carries the set's key under
        // equip-set.
        data.getVariables().putString("equip-set", this.set.getPropertyNode());

        this.getTimerSkills().stream().forEach(skill -> {
            // A mechanic fires when the tick count is a multiple of its interval divided by the
            // clock interval. For example, interval 20 with clock interval 5 gives 4.0, so ticks
            // 0, 4 and 8 fire and tick 6 does not. With 10 over 4, which is 2.5, only ticks 0, 5,
            // 10 and so on fire.
            if(timer % (((double)skill.getTimerInterval()) / MythicCrucible.inst().getConfiguration().getClockInterval()) == 0.0 && skill.isUsableFromCaster(data)) {
                skill.execute(data);
            }
        });
    }

    @Override
    public Queue<SkillMechanic> getSkills(SkillTrigger cause) {
        return this.mechanics.get(cause);
    }

    public Queue<SkillMechanic> getTimerSkills() {
        return this.timerMechanics;
    }

    /**
     * Bonuses report the pack of their owning set.
     */
    public Pack getPack() {
        return this.set.getPack();
    }

}
