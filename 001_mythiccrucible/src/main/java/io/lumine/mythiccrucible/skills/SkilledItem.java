package io.lumine.mythiccrucible.skills;

import io.lumine.mythic.api.packs.Pack;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.core.skills.SkillMechanic;

import java.util.Map;
import java.util.Optional;
import java.util.Queue;

/**
 * An item definition that owns skills: mechanics grouped by trigger, plus timer mechanics kept
 * apart from the trigger map.
 */
public interface SkilledItem {
    String getInternalName();

    String getDisplayName();

    Pack getPack();

    boolean hasSkills(SkillTrigger trigger);

    Map<SkillTrigger, Queue<SkillMechanic>> getSkills();

    Optional<Queue<SkillMechanic>> getSkills(SkillTrigger trigger);

    boolean hasTimerSkills();

    /** Null when the item has no timer skills; check hasTimerSkills first. */
    Queue<SkillMechanic> getTimerSkills();
}
