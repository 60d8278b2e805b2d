// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;

import java.util.HashSet;

/** A named skill (or a skill line) that can be cast. */
public interface Skill extends IParentSkill {
    boolean onCooldown(SkillCaster caster);

    void execute(SkillMetadata meta);

    void execute(SkillTrigger cause, SkillCaster caster, AbstractEntity trigger, AbstractLocation origin,
                 HashSet<AbstractEntity> eTargets, HashSet<AbstractLocation> lTargets, float power);
}
