// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.conditions.ISkillMetaCondition;
import io.lumine.mythic.core.config.MythicLineConfigImpl;

/**
 * A condition line {@code name{options} [true|false]}. Conditions registered with the host (by
 * annotation scan) are really checked; the host's own conditions are not rebuilt and pass.
 */
public class SkillCondition {
    private final String line;
    private final MythicLineConfig config;
    private final boolean negate;
    private final Object condition;

    public SkillCondition(String line) {
        String l = line.trim();
        boolean neg = false;
        String lower = l.toLowerCase();
        if (lower.endsWith(" false")) {
            neg = true;
            l = l.substring(0, l.length() - 6).trim();
        } else if (lower.endsWith(" true")) {
            l = l.substring(0, l.length() - 5).trim();
        }
        this.line = l;
        this.negate = neg;
        this.config = MythicLineConfigImpl.of(l);
        this.condition = SkillExecutor.createRegisteredCondition(config.getKey(), config, l);
    }

    public boolean evaluateCaster(SkillMetadata meta) {
        boolean result = true;
        if (condition instanceof ISkillMetaCondition c) result = meta != null && c.check(meta);
        return negate != result;
    }

    @Override
    public String toString() {
        return line + (negate ? " false" : "");
    }
}
