// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.mechanics;

import io.lumine.mythic.api.skills.Skill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.core.skills.SkillMechanic;

import java.io.File;

/** A mechanic that casts a whole skill (e.g. several lines wrapped together). */
public class MetaSkillMechanic extends SkillMechanic {
    private final Skill skill;
    private SkillTrigger trigger;

    public MetaSkillMechanic(File file, String line, Skill skill) {
        super(file, line);
        this.skill = skill;
    }

    public Skill getSkill() {
        return skill;
    }

    public void setTrigger(SkillTrigger trigger) {
        this.trigger = trigger;
    }

    @Override
    public SkillTrigger getTrigger() {
        return trigger != null ? trigger : super.getTrigger();
    }

    @Override
    public boolean execute(SkillMetadata meta) {
        skill.execute(meta);
        return true;
    }
}
