// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillCaster;

/** A caster that is just an entity (or nothing). */
public class GenericCaster implements SkillCaster {
    private final AbstractEntity entity;

    public GenericCaster(AbstractEntity entity) {
        this.entity = entity;
    }

    @Override
    public AbstractEntity getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "GenericCaster[" + entity + "]";
    }
}
