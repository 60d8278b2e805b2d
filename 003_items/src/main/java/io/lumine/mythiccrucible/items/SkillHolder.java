/*
 * Defines the contract for objects that own skill mechanics. Callers can check for and run timer
 * skills with a tick count, get the queued mechanics bound to a trigger, and fire skills either
 * for a trigger or under a parent skill.
 */
package io.lumine.mythiccrucible.items;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.core.skills.SkillMechanic;

import java.util.Queue;
import java.util.function.Consumer;

public interface SkillHolder {
    boolean hasTimerSkills();

    void runTimerSkills(SkillCaster caster, long timer);

    /**
     * This overload passes a null transformer to the five-argument runSkills, so the
     * implementation decides what running without a transformer means.
     */
    default boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger) {
        return this.runSkills(caster, cause, origin, trigger, null);
    }

    boolean runSkills(SkillCaster caster, SkillTrigger cause, AbstractLocation origin, AbstractEntity trigger, Consumer<SkillMetadata> transformer);

    Queue<SkillMechanic> getSkills(SkillTrigger trigger);

    void runSkills(IParentSkill parent, SkillMetadata data);
}
