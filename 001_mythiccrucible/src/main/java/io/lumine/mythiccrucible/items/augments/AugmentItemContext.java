/*
 * Reads the Augmentation section of a Crucible item's config once, in the constructor, and keeps
 * the parsed result for later lookups. That result is a type name, tooltip lines, icon and model
 * overrides, skill conditions, mechanics grouped by trigger, timer mechanics in a separate queue,
 * and stat modifiers keyed by stat name and operation. No method of the class changes this state
 * after the constructor returns, but placeholders are resolved each time a value is requested.
 * Mechanics and stats are parsed from string lines, and a line that fails to parse is logged and
 * skipped without stopping the load.
 */
package io.lumine.mythiccrucible.items.augments;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.api.skills.placeholders.PlaceholderDouble;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.config.MythicLineConfigImpl;
import io.lumine.mythic.core.logging.MythicLogger;
import io.lumine.mythic.core.skills.SkillCondition;
import io.lumine.mythic.core.skills.SkillMechanic;
import io.lumine.mythic.core.skills.SkillTriggers;
import io.lumine.mythic.core.skills.stats.StatModifierType;
import io.lumine.mythiccrucible.items.CrucibleItem;
import io.lumine.mythiccrucible.items.ItemManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;

public class AugmentItemContext {

    @Getter private final ItemManager manager;
    @Getter private final CrucibleItem item;
    @Getter private final MythicConfig config;

    @Getter private String type;

    private List<PlaceholderString> tooltip;
    private PlaceholderString icon;
    @Getter private PlaceholderString overrideItemModel;
    @Getter private PlaceholderString overrideEquipModel;
    @Getter private PlaceholderString overrideItemModelNamespace;

    @Getter private List<SkillCondition> conditions = Lists.newArrayList();
    /**
     * Maps stat name to operation to value, so a stat holds at most one value per operation.
     */
    @Getter private Map<String, Map<StatModifierType, PlaceholderDouble>> stats = Maps.newConcurrentMap();
    /**
     * Filled only through saveSkill, so a trigger appears here only after a mechanic has been
     * stored under it, and its queue is never empty.
     */
    private Map<SkillTrigger, Queue<SkillMechanic>> mechanics = Maps.newConcurrentMap();
    /**
     * Stays null until the first timer line parses, and hasTimerSkills relies on that null check.
     */
    private Queue<SkillMechanic> timerMechanics = null;

    public AugmentItemContext(ItemManager manager, CrucibleItem item) {
        this.manager = manager;
        this.item = item;
        item.getMythicItem().getInternalName();

        // Every key read below is relative to this nested Augmentation section.
        this.config = item.getMythicItem().getConfig().getNestedConfig("Augmentation");
        this.type = config.getString("Type");

        this.tooltip = new ArrayList<>();

        // Tooltip may be a list, giving one placeholder per line, or a single value. When the key
        // is absent, the item's display name becomes the only line.
        if (config.isList("Tooltip")) {
            for (String line : config.getStringList("Tooltip")) {
                this.tooltip.add(PlaceholderString.of(line));
            }
        } else {
            this.tooltip.add(config.getPlaceholderString("Tooltip", item.getDisplayName()));
        }

        this.icon = config.getPlaceholderString("Icon", null);
        this.overrideItemModel = config.getPlaceholderString("ReplaceItemModel", null);
        this.overrideEquipModel = config.getPlaceholderString("ReplaceEquipModel", null);
        // Unlike the other overrides, the namespace falls back to mythic instead of null.
        this.overrideItemModelNamespace = config.getPlaceholderString("ReplaceItemModelNamespace", "mythic");

        List<SkillCondition> conditions = MythicBukkit.inst().getSkillManager().getConditions(config.getStringList("Conditions"));
        // A null result keeps the empty list from the field initializer, so conditions is never
        // null.
        if (conditions != null) {
            this.conditions = conditions;
        }

        MythicBukkit.inst().getSkillManager();

        List<String> skills = config.getStringList("Skills");
        for (String s : skills) {
            MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Loading mechanic line: {0}", s);

            // Handle block format
            s = MythicLineConfigImpl.unparseBlock(s);

            // The mechanic is resolved from the normalised block line. When the skill manager
            // returns null, the line is only logged and ignored.
            SkillMechanic ms = MythicBukkit.inst().getSkillManager().getMechanic(item.getMythicItem().getFile(), s);
            // This default is replaced only when a timer line supplies its own interval.
            int interval = 1;

            if (ms != null) {
                ms.setParent(item);
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill found.");

                // Timer skills are kept apart from the trigger-based ones
                if (s.contains("~onTimer")) {
                    // A line that contains both markers is treated as a timer, because this check
                    // runs first.
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Timer. Assigning skill to Timer...");
                    Pattern Rpattern = Pattern.compile("~onTimer:([0-9]+)");
                    Matcher Rmatcher = Rpattern.matcher(s);
                    // A line ending in ~onTimer:20 gives interval 20. If no digits follow
                    // ~onTimer:, find fails and group throws. A number too large for an int makes
                    // parseInt throw. In both cases the exception is caught and the line is
                    // skipped.
                    Rmatcher.find();
                    try {
                        interval = Integer.parseInt(Rmatcher.group(1));
                    } catch (Exception e) {
                        MythicLogger.error("Error parsing Timer skill, invalid interval specified (must be an integer). AbstractSkill=" + s);
                        continue;
                    }
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on timer with interval " + interval);

                    ms.setTimerInterval(interval);

                    // The queue is created lazily, so a null queue means no timer line parsed.
                    if (this.timerMechanics == null) {
                        this.timerMechanics = new LinkedList<>();
                    }
                    this.timerMechanics.add(ms);
                    continue;
                }

                // Signal skills are stored under the SIGNAL trigger
                else if (s.contains("~onSignal:")) {
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is Signal.");
                    // The captured signal name is only logged. The mechanic goes under the generic
                    // SIGNAL trigger, so all signal mechanics share one queue.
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
                    MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "AbstractSkill set on Signal with index " + signal);

                    saveSkill(SkillTriggers.SIGNAL, ms);
                    continue;
                }

                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "SkillTrigger is NOT Timer. Assigning skill to regular skill tree...");
                // Every other mechanic is grouped under the trigger it reports for itself.
                saveSkill(ms.getTrigger(), ms);
            } else {
                MythicLogger.debug(MythicLogger.DebugLevel.SKILL_CHECK, "Base skill was not found.");
            }
        }

        final List<String> lstStats = this.config.getStringList("Stats");

        // Replaces the map from the field initializer, so parsing always starts from an empty map.
        this.stats = Maps.newConcurrentMap();
        if (!lstStats.isEmpty()) {
            for (final String stat : lstStats) {
                try {
                    // For example, Damage 5 gives stat Damage, value 5 and ADDITIVE, and a third
                    // token selects the operation. A line with one token throws on split[1] and is
                    // logged by the catch below.
                    final String[] split = stat.split(" ");
                    final String type = split[0];
                    final PlaceholderDouble value = PlaceholderDouble.of(split[1]);
                    StatModifierType operation;
                    if (split.length > 2) {
                        operation = StatModifierType.get(split[2]);
                    } else {
                        operation = StatModifierType.ADDITIVE; // Stats without an operation default to ADDITIVE
                    }

                    // A later line with the same stat and operation overwrites the earlier value.
                    this.stats.computeIfAbsent(type, t -> Maps.newHashMap()).put(operation, value);
                } catch (final Exception ex) {
                    MythicLogger.errorItemConfig(item.getMythicItem(), this.config, "Invalid syntax for Augment Stat line: " + stat);
                }
            }
        }
    }

    private void saveSkill(SkillTrigger trigger, SkillMechanic skill) {
        // Mechanics are appended in config order, and a LinkedList is created the first time a
        // trigger is seen.
        if (!mechanics.containsKey(trigger)) {
            mechanics.put(trigger, new LinkedList<>());
        }
        mechanics.get(trigger).add(skill);
    }

    public boolean hasMechanics() {
        // True once any non-timer mechanic, including a signal one, has been stored. Timer
        // mechanics are not counted.
        return !mechanics.isEmpty();
    }

    public boolean hasMechanics(SkillTrigger cause) {
        return mechanics.containsKey(cause);
    }

    public Queue<SkillMechanic> getMechanics(SkillTrigger cause) {
        // Returns null for a trigger with no mechanics, so hasMechanics(cause) is the null-free
        // test.
        return mechanics.get(cause);
    }

    public boolean hasTimerSkills() {
        // Equivalent to at least one timer line having parsed successfully.
        return timerMechanics != null;
    }

    public Queue<SkillMechanic> getTimerSkills() {
        return timerMechanics;
    }

    public String getFilledIcon(AugmentType type) {
        // The item's own Icon takes precedence. Otherwise the augment type's filled icon is used,
        // or an empty string when neither is set.
        if (icon == null) {
            if (type.getIconFilled() == null) {
                return "";
            }
            return type.getIconFilled().get();
        }
        return icon.get();
    }

    /**
     * Placeholders are resolved on each call, and the lines are joined with newlines. The default
     * line is missing when the item has neither a Tooltip nor a display name.
     */
    public String getTooltip() {
        return this.tooltip.stream().filter(Objects::nonNull).map(PlaceholderString::get).collect(Collectors.joining("\n"));
    }
}
