// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.Skill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.core.skills.SkillExecutor;
import io.lumine.mythic.core.skills.SkillTriggers;
import org.bukkit.entity.Entity;

import java.util.Optional;

/** The host's API entry points other plug-ins call. */
public class BukkitAPIHelper {

    /**
     * Casts the named skill (or skill line) with the entity as caster, trigger and origin at its
     * location. False when no skill of that name resolves.
     */
    public boolean castSkill(Entity caster, String skillName) {
        if (caster == null || skillName == null || skillName.isBlank()) return false;
        SkillExecutor skills = MythicBukkit.inst().getSkillManager();
        Optional<Skill> skill = skills.getSkill(skillName);
        if (skill.isEmpty()) return false;
        AbstractEntity entity = BukkitAdapter.adapt(caster);
        SkillCaster skillCaster = skills.getCaster(entity);
        SkillMetadata meta = skills.getEventBus().buildSkillMetadata(SkillTriggers.API, skillCaster, entity,
                entity.getLocation(), false);
        skill.get().execute(meta);
        return true;
    }
}
