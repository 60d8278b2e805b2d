/*
 * Skill caster that stands for a block position rather than an entity. getEntity returns null,
 * level is fixed at 0 and power at 1. A damage-skill flag and a global cooldown in ticks are plain
 * mutable fields with no further logic.
 */
package io.lumine.mythiccrucible.items.blocks;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillCaster;

public class BlockCaster implements SkillCaster {
    private final AbstractLocation location;
    private boolean doingDamage = false;
    private int gcd = 0;

    public BlockCaster(AbstractLocation location) {
        this.location = location;
    }

    @Override
    public AbstractEntity getEntity() {
        // Callers get null here, so skills cast from this caster have no entity to act through.
        return null;
    }

    @Override
    public AbstractLocation getLocation() {
        return location;
    }

    public void setUsingDamageSkill(boolean b) {
        this.doingDamage = b;
    }

    public boolean isUsingDamageSkill() {
        return this.doingDamage;
    }

    public double getLevel() {
        return 0;
    }

    @Override
    public float getPower() {
        return 1;
    }

    public int getGlobalCooldown() {
        return gcd;
    }

    public void setGlobalCooldown(int ticks) {
        this.gcd = ticks;
    }
}
