package io.lumine.mythiccrucible.items.blocks;

import io.lumine.mythic.core.skills.SkillMechanic;

/**
 * A mechanic run on random ticks; on average it fires once every {@code interval} random ticks of
 * the world.
 */
public record RandomTickSkill(SkillMechanic mechanic, int interval) {
}
