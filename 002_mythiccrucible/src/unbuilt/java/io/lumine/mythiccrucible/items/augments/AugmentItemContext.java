/*
 * Reads the Augmentation section of a Crucible item's config into augment data: a type, a tooltip,
 * an icon, skill mechanics grouped by trigger, a separate timer queue, and stat modifiers. All
 * parsing happens in the constructor; the remaining methods only expose what it built. Each Skills
 * line is turned into a mechanic by the skill manager, and markers in the line text decide which
 * collection receives it. Stats lines are split on spaces into stat name, value and optional
 * operation. Malformed skill or stat lines are logged and skipped, so construction does not fail
 * on them.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AugmentItemContext {
	private final ItemManager manager;
	private final CrucibleItem item;
	
	private final MythicConfig config;
	private String type;
	private PlaceholderString tooltip;
	private PlaceholderString icon;
	
	/**
	 * Stat name, then operation, then value; a later line with the same name and operation
	 * replaces the earlier value.
	 */
	private Map<String, Map<StatModifierType, PlaceholderDouble>> stats = Maps.newConcurrentMap();
	
	/**
	 * Skill lists, to be filled in with the mechanics.
	 */
	private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
	/**
	 * Stays null until the first valid timer line, which is what hasTimerSkills tests.
	 */
	private Queue<SkillMechanic> timerMechanics = null;
		
	public AugmentItemContext(ItemManager manager, CrucibleItem item) {
		this.manager = manager;
		this.item = item;
		
		item.getMythicItem().getInternalName();
		this.config = item.getMythicItem().getConfig().getNestedConfig("Augmentation");
		
		this.type = config.getString("Type");
		// Tooltip falls back to the item's display name; Icon stays null when absent, which
		// getFilledIcon treats as using the augment type's icon.
		this.tooltip = config.getPlaceholderString("Tooltip", item.getDisplayName());
		this.icon = config.getPlaceholderString("Icon", null);
		
		
		MythicBukkit.inst().getSkillManager();
		
		List<String> skills = config.getStringList("Skills");  
		for (String s : skills) {

			// Parse skill
            MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);
            // The marker checks below search this unparsed text, not the raw config line.
            s = MythicLineConfigImpl.unparseBlock(s);
            SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(item.getMythicItem().getFile(), s);
            if (ms != null) {
                ms.setParent(item);
            }
            int interval = 1;

            if (ms != null) {
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill found.");
                
                // Handle assortment of skill triggers
                // ~onTimer
                if (s.contains("~onTimer")) {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");

                    // Check interval
                    Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                    Matcher Rmatcher = Rpattern.matcher(s);
                    // The result of find is ignored. If no digits follow "~onTimer:", or the
                    // marker has no colon, group throws, and the catch logs and drops the line; a
                    // digit run too large for int fails parseInt the same way. "~onTimer:20" gives
                    // interval 20.
                    Rmatcher.find();
                    try {
                        interval = Integer.parseInt(Rmatcher.group(1));
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
                        continue;
                    }

                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);
                    ms.setTimerInterval(interval);

                    // Assign skill
                    if (timerMechanics == null) { timerMechanics = new LinkedList<>(); }
                    // Timer mechanics go only into this queue, never into the trigger map, so
                    // hasMechanics and getMechanics do not see them.
                    timerMechanics.add(ms);
                    continue;
                }

                // ~onSignal:<str>
                else if (s.contains("~onSignal:")) {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Signal.");

                    // Check signal index
                    Pattern Rpattern = Pattern.compile("~onSignal:([a-zA-Z0-9_-]*)");
                    Matcher Rmatcher = Rpattern.matcher(s);
                    // The pattern also accepts an empty name, so find succeeds whenever
                    // "~onSignal:" is present. The name itself is only logged, and the mechanic is
                    // stored under the shared SIGNAL trigger.
                    Rmatcher.find();
                    String signal;
                    try {
                        signal = Rmatcher.group(1);
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Signal skill, invalid signal specified (contains invalid characters). AbstractSkill=" + s);
                        continue;
                    }

                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on Signal with index " + signal);
                    
                    // Assign skill
                    saveSkill(SkillTriggers.SIGNAL, ms);
                    continue;
                }

                // regular skill
                else {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                    // Lines without a timer or signal marker are filed under the trigger the
                    // mechanic parsed for itself.
                    saveSkill(ms.getTrigger(), ms);
                }
            } else {
                // Lines whose mechanic could not be built are dropped, leaving only a debug
                // message.
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill was not found.");
            }
		}
		
		List<String> lstStats = config.getStringList("Stats");
		// Replaces the map from the field initializer, so the result depends only on the Stats
		// list read here.
		stats = Maps.newConcurrentMap();
		
		if (!lstStats.isEmpty()) {
			for (String stat:lstStats) {
				try {
					// "DAMAGE 5 MULTIPLY" stores 5 under DAMAGE and MULTIPLY; "DAMAGE 5" defaults
					// to ADDITIVE. "DAMAGE" alone has no split[1], and that error is caught and
					// logged with the line.
					String[] split = stat.split(" ");
					String type = split[0];
					PlaceholderDouble value = PlaceholderDouble.of(split[1]);
					StatModifierType operation;
					if (split.length > 2) {
						operation = StatModifierType.get(split[2]);
					} else {
						operation = StatModifierType.ADDITIVE;
					}
					
					stats.computeIfAbsent(type, t -> Maps.newHashMap()).put(operation, value);							
				} catch (Exception ex) {
					MythicLogger.errorItemConfig(item.getMythicItem(), config, "Invalid syntax for Augment Stat line: " + stat);
				}
			}
		}
	}
	
	/** Save a AbstractSkill belonging to the provided trigger. */
	private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
		// No skills of this trigger defined yet.. Create!
		if (!this.mechanics.containsKey(trigger)) this.mechanics.put(trigger, new LinkedList<>());
		// Store
		this.mechanics.get(trigger).add(skill);
	}
	
	/**
	 * True once any trigger has at least one mechanic; timer-only augments return false.
	 */
	public boolean hasMechanics() {
		return !this.mechanics.isEmpty();
	}
	
	/**
	 * A trigger only gets a key when a mechanic is saved for it, so false here means getMechanics
	 * would return null.
	 */
	public boolean hasMechanics(SkillTrigger cause) {
		return this.mechanics.containsKey(cause);
	}
	
	/**
	 * Returns the stored queue itself, in config order, or null for a trigger with no mechanics.
	 */
	public Queue<SkillMechanic> getMechanics(SkillTrigger cause) {
		return this.mechanics.get(cause);
	}
	
	public boolean hasTimerSkills() {
		return timerMechanics != null;
	}
	
	public Queue<SkillMechanic> getTimerSkills(){
		return this.timerMechanics;
	}
	
	/**
	 * The item's own Icon takes precedence, then the type's filled icon, and an empty string when
	 * neither exists.
	 */
	public String getFilledIcon(AugmentType type) {
		if (this.icon == null) {
			if (type.getIconFilled() == null) return "";
			return type.getIconFilled().get();
		}
		return this.icon.get();
	}
	
	public String getTooltip() {
		return this.tooltip.get();
	}

	public ItemManager getManager() {
		return manager;
	}

	public CrucibleItem getItem() {
		return item;
	}

	public MythicConfig getConfig() {
		return config;
	}

	public String getType() {
		return type;
	}

	public Map<String, Map<StatModifierType, PlaceholderDouble>> getStats() {
		return stats;
	}
}
