// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.core.config.MythicLineConfigImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One skill line, {@code mechanic{options} @targeter ~onTrigger:arg chance ?condition}. The host's
 * mechanics are not rebuilt: executing the line records it in {@link SkillExecutor#CAST_LOG}. The
 * {@code cancelevent} mechanic cancels the cast; {@code cooldown=} (seconds) and the chance work.
 */
public class SkillMechanic {
    protected final File file;
    protected final String line;
    protected final MythicLineConfig config;
    protected String targeter = "";
    protected String triggerName;
    protected String triggerArg;
    protected double chance = 1.0;
    protected final List<SkillCondition> conditions = new ArrayList<>();
    protected double cooldown;
    protected int timerInterval;
    protected Object parent;
    private final Map<SkillCaster, Long> lastUse = new WeakHashMap<>();

    public SkillMechanic(File file, String line) {
        this.file = file;
        this.line = line.trim();
        String head = this.line;
        int brace = head.indexOf('{');
        int space = head.indexOf(' ');
        int headEnd;
        if (brace >= 0 && (space < 0 || brace < space)) {
            int depth = 0;
            headEnd = head.length();
            for (int i = brace; i < head.length(); i++) {
                if (head.charAt(i) == '{') depth++;
                else if (head.charAt(i) == '}' && --depth == 0) {
                    headEnd = i + 1;
                    break;
                }
            }
        } else {
            headEnd = space < 0 ? head.length() : space;
        }
        this.config = MythicLineConfigImpl.of(this.line.substring(0, headEnd));
        for (String token : this.line.substring(headEnd).trim().split("\\s+(?![^{]*})")) {
            if (token.isEmpty()) continue;
            if (token.startsWith("@")) targeter = token;
            else if (token.startsWith("~")) {
                String t = token.substring(1);
                int colon = t.indexOf(':');
                triggerName = colon < 0 ? t : t.substring(0, colon);
                triggerArg = colon < 0 ? null : t.substring(colon + 1);
            } else if (token.startsWith("?")) {
                conditions.add(new SkillCondition(token.substring(token.startsWith("?~") ? 1 : 1)));
            } else {
                // A token that is not a number, such as a health modifier like <50%, falls through
                // this catch and is ignored, so in this stub the line runs at any health; the host
                // only runs a line with a health modifier while the caster's health matches it.
                try {
                    chance = Double.parseDouble(token);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        this.cooldown = config.getDouble(new String[]{"cooldown", "cd"}, 0);
    }

    public String getLine() {
        return line;
    }

    public MythicLineConfig getConfig() {
        return config;
    }

    public String getName() {
        return config.getKey();
    }

    /** The line's {@code ~on} trigger (made known to the host if new), or DEFAULT. */
    public SkillTrigger getTrigger() {
        if (triggerName == null) return SkillTriggers.DEFAULT;
        SkillTrigger t = SkillTrigger.get(triggerName);
        if (t == null) t = SkillTrigger.create(triggerName.toUpperCase().startsWith("ON") ? triggerName.substring(2) : triggerName);
        return t;
    }

    public double getTimerInterval() {
        return timerInterval;
    }

    public void setTimerInterval(int interval) {
        this.timerInterval = interval;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean onCooldown(SkillCaster caster) {
        if (cooldown <= 0 || caster == null) return false;
        Long last = lastUse.get(caster);
        return last != null && System.currentTimeMillis() - last < cooldown * 1000;
    }

    /** Chance, cooldown and inline conditions, checked from the caster's side. */
    public boolean isUsableFromCaster(SkillMetadata meta) {
        if (meta != null && onCooldown(meta.getCaster())) return false;
        if (chance < 1 && ThreadLocalRandom.current().nextDouble() >= chance) return false;
        for (SkillCondition c : conditions) if (!c.evaluateCaster(meta)) return false;
        return true;
    }

    public boolean isUsableFromSkill(SkillMetadata meta) {
        return isUsableFromCaster(meta);
    }

    /** Runs the line: records the cast, starts the cooldown, and cancels for {@code cancelevent}. */
    public boolean execute(SkillMetadata meta) {
        if (meta != null && meta.getCaster() != null && cooldown > 0) lastUse.put(meta.getCaster(), System.currentTimeMillis());
        SkillExecutor.record(line, meta, targetsOf(meta));
        if (getName().equalsIgnoreCase("cancelevent") || getName().equalsIgnoreCase("cancel")) {
            if (meta != null) meta.setCancelled(true);
        }
        return true;
    }

    protected List<String> targetsOf(SkillMetadata meta) {
        List<String> out = new ArrayList<>();
        if (meta != null && !meta.getEntityTargets().isEmpty()) {
            for (AbstractEntity e : meta.getEntityTargets()) out.add(SkillExecutor.describe(e));
            return out;
        }
        String t = targeter.toLowerCase();
        if (meta != null && (t.isEmpty() || t.startsWith("@self") || t.startsWith("@caster"))) {
            out.add(meta.getCaster() == null ? "none" : SkillExecutor.describe(meta.getCaster()));
        } else if (meta != null && t.startsWith("@trigger")) {
            out.add(SkillExecutor.describe(meta.getTrigger()));
        } else if (!targeter.isEmpty()) {
            out.add(targeter);
        }
        return out;
    }

    @Override
    public String toString() {
        return line;
    }
}
