// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.Skill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;

import java.util.HashSet;
import java.util.List;

/**
 * A skill the stand-in host can cast: a named skill (its lines read from skill files) or a single
 * line. Casting records the skill and then runs each of its lines.
 */
public class StandInSkill implements Skill {
    private final String name;
    private final List<SkillMechanic> mechanics;

    public StandInSkill(String name, List<SkillMechanic> mechanics) {
        this.name = name;
        this.mechanics = mechanics;
    }

    @Override
    public String getInternalName() {
        return name;
    }

    @Override
    public boolean onCooldown(SkillCaster caster) {
        for (SkillMechanic m : mechanics) if (m.onCooldown(caster)) return true;
        return false;
    }

    @Override
    public void execute(SkillMetadata meta) {
        if (mechanics.size() != 1 || !mechanics.get(0).getLine().equals(name)) {
            SkillExecutor.record(name, meta, List.of());
        }
        for (SkillMechanic m : mechanics) {
            if (m.isUsableFromSkill(meta)) m.execute(meta);
        }
    }

    @Override
    public void execute(SkillTrigger cause, SkillCaster caster, AbstractEntity trigger, AbstractLocation origin,
                        HashSet<AbstractEntity> eTargets, HashSet<AbstractLocation> lTargets, float power) {
        SkillMetadataImpl meta = new SkillMetadataImpl(cause, caster, trigger);
        if (origin != null) meta.setOrigin(origin);
        meta.setPower(power);
        if (eTargets != null) meta.getEntityTargets().addAll(eTargets);
        if (lTargets != null) meta.getLocationTargets().addAll(lTargets);
        execute(meta);
    }

    @Override
    public String toString() {
        return name;
    }
}
