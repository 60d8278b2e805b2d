/*
 * Turns one Bonuses map entry into a piece threshold, skill mechanics and stat modifiers, and runs
 * those mechanics for a caster. Each skill line is resolved through the Mythic skill manager and
 * routed one of three ways: lines containing ~onTimer go to a separate timer queue, lines
 * containing ~onSignal: go under the SIGNAL trigger, and all others go under the mechanic's own
 * trigger. Stats lines take the form "TYPE VALUE [OPERATION]". Both runSkills variants and
 * runTimerSkills tag the skill variables with the owning set's node before running.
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

import org.jetbrains.annotations.NotNull;

public class EquipmentSetBonus implements Comparable<EquipmentSetBonus>, SkillHolder, StatSource {
	private EquipmentSet set;
	
	protected int pieces;
	private boolean valid = false;
	
	/**
	 * Per-trigger queues keep mechanics in config order. Stats are keyed by stat type, then by
	 * operation, so each pair holds one value.
	 */
	private Map<StatType, Map<StatModifierType, PlaceholderDouble>> stats = Maps.newConcurrentMap();
	private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
	/**
	 * Stays null until the first timer line is parsed. hasTimerSkills() relies on that null, and
	 * getTimerSkills() returns null when there are no timer lines.
	 */
	private Queue<SkillMechanic> timerMechanics = null;

	public EquipmentSetBonus(EquipmentSetManager manager, EquipmentSet equipmentSet, Map<?, ?> map) {
		this.set = equipmentSet;
		// The cast unboxes an Integer. A missing or non-integer Pieces value throws here, and
		// EquipmentSet.initialize catches and logs it.
		this.pieces = (int) map.get("Pieces");

		@SuppressWarnings("unchecked")
		var mechanics = (List<String>) map.get("Skills");
		if (mechanics != null) {
			for (String s : mechanics) {

				MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"Loading mechanic line: {0}", s);
				s = MythicLineConfigImpl.unparseBlock(s);

				SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(equipmentSet.getScope(), s);
				// The default of 1 is only replaced, and only used, on the timer path.
				int interval = 1;
				if (ms != null) {

					MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"Base skill found.");

					/*
					 * Timer Skills
					 */
					if (s.contains("~onTimer")) {
						MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"SkillTrigger is Timer. Assigning skill to Timer...");

						//Check for interval:
						Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
						Matcher Rmatcher = Rpattern.matcher(s);
						Rmatcher.find();
						try {
							interval = Integer.parseInt(Rmatcher.group(1));
						} catch (Exception e) {
							MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
							continue;
						}

						//Set timer interval
						MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"AbstractSkill set on timer with interval " + interval);
						ms.setTimerInterval(interval);

						if (timerMechanics == null) {
							timerMechanics = new LinkedList<>();
						}
						timerMechanics.add(ms);

						/*
						 * Signal Skills
						 */
					} else if (s.contains("~onSignal:")) {
						MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"SkillTrigger is Signal.");

						//Check for signal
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
						//Set signal
						MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"AbstractSkill set on Signal with index " + signal);
						saveSkill(SkillTriggers.SIGNAL, ms);

						/*
						 * Any other trigger
						 */
					} else {
						MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
						saveSkill(ms.getTrigger(), ms);
					}
					/*
					 * Could not find the base skill
					 */
				} else {
					MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK,"Base skill was not found.");
				}
			}
		}

		@SuppressWarnings("unchecked")
		List<String> stats = (List<String>) map.get("Stats");
		if (stats != null) {
			for (String stat : stats) {
				try {
					// Splits on single spaces. A two-token line gets the ADDITIVE operation, and a
					// third token picks the operation. A line with one token throws on split[1],
					// which is caught and printed, and an unknown stat type is skipped without
					// logging.
					String[] split = stat.split(" ");
					
					String strType = split[0];
					Optional<StatType> type = MythicBukkit.inst().getStatManager().getStat(strType);
					if (type.isEmpty()) continue;
					
					PlaceholderDouble value = PlaceholderDouble.of(split[1]);
					
					StatModifierType operation;
					if (split.length > 2) {
						operation = StatModifierType.get(split[2]);
					} else {
						operation = StatModifierType.ADDITIVE;
					}
					
					// If two lines give the same stat type and operation, the later value replaces
					// the earlier one.
					this.stats.computeIfAbsent(type.get(), t -> Maps.newHashMap()).put(operation, value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
		}
		
		// Set even when individual skill or stat lines were skipped.
		valid = true;
	}
	
	@Override
	public int compareTo(@NotNull EquipmentSetBonus o) {
		// Sorting ascending puts bonuses with fewer required pieces first.
		return this.pieces - o.pieces;
	}


	private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
		if (!mechanics.containsKey(trigger)) {
			mechanics.put(trigger, new LinkedList<>());
		}
		mechanics.get(trigger).add(skill);
	}


	public boolean hasMechanics() {
		return !mechanics.isEmpty();
	}

	public boolean hasMechanics(SkillTrigger cause) {
		return mechanics.containsKey(cause);
	}

	public Queue<SkillMechanic> getMechanics(SkillTrigger cause) {
		return mechanics.get(cause);
	}
	
	@Override
	public boolean hasTimerSkills() {
		return timerMechanics != null;
	}

	@Override
	public void runSkills(IParentSkill parent, SkillMetadata data) {
		// The metadata is deep-cloned so the equip-slot variable does not leak into the caller's
		// metadata. Each mechanic runs only if isUsableFromSkill accepts that copy.
		var skills = getSkills(data.getCause());
		if (skills == null || skills.isEmpty()) return;

		var meta = data.deepClone();
		meta.getVariables().putString("equip-slot", set.getPropertyNode());

		for (SkillMechanic mechanic : skills) {
			if (!mechanic.isUsableFromSkill(meta)) continue;

			mechanic.execute(meta);
		}
	}

	@Override
	public boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer) {
		var skills = getSkills(cause);
		if (skills == null || skills.isEmpty()) return false;

		// The equip-slot variable is set before any caller-supplied transformer runs, so the
		// transformer can read or override it. The method returns whether the TriggeredSkill
		// reports being cancelled.
		var ts = new TriggeredSkill(cause, caster, origin, trigger, skills, true, (meta) -> {
			meta.getVariables().putString("equip-slot", set.getPropertyNode());
			if (transformer != null) {
				transformer.accept(meta);
			}
		});

		return ts.getCancelled();
	}

	@Override
	public void runTimerSkills(SkillCaster caster, long timer) {
		// Runs nothing for an offline player. Callers should check hasTimerSkills() first, because
		// getTimerSkills() is null when no timer lines were parsed.
		if (!caster.getEntity().asPlayer().isOnline()) return;

		SkillMetadata data = new SkillMetadataImpl(SkillTriggers.TIMER, caster, null);
		data.setPower(caster.getPower());
		data.getVariables().putString("equip-set", set.getPropertyNode());

		getTimerSkills().stream().forEach(skill -> {
			// Converts the tick interval into clock counts. For example, an interval of 20 with a
			// clock interval of 10 gives 2.0, so the skill fires when timer is even. An interval
			// of 15 gives 1.5, which divides only 0, 3, 6 and so on.
			if (timer % ((double) skill.getTimerInterval() / MythicCrucible.inst().getConfiguration().getClockInterval()) == 0) {
				// This return leaves only the lambda, skipping this skill while the others still
				// run.
				if (!skill.usable(data)) return;
				skill.execute(data);
			}
		});
	}

	@Override
	public Queue<SkillMechanic> getSkills(SkillTrigger cause) {
		return this.mechanics.get(cause);
	}

	public Queue<SkillMechanic> getTimerSkills() {
		return timerMechanics;
	}


	public Pack getPack() {
		return set.getPack();
	}


	public EquipmentSet getSet() {
		return set;
	}


	public int getPieces() {
		return pieces;
	}


	public Map<StatType, Map<StatModifierType, PlaceholderDouble>> getStats() {
		return stats;
	}
	
}
