// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.core.skills.variables.VariableRegistry;

import java.util.Map;
import java.util.WeakHashMap;

/** Whatever casts a skill: an entity, a player, a block, a piece of furniture. */
public interface SkillCaster {
    Map<SkillCaster, VariableRegistry> CASTER_VARIABLES = java.util.Collections.synchronizedMap(new WeakHashMap<>());

    AbstractEntity getEntity();

    default AbstractLocation getLocation() {
        return getEntity() == null ? null : getEntity().getLocation();
    }

    default float getPower() {
        return 1;
    }

    default double getLevel() {
        return 0;
    }

    default VariableRegistry getVariables() {
        return CASTER_VARIABLES.computeIfAbsent(this, c -> new VariableRegistry());
    }
}
