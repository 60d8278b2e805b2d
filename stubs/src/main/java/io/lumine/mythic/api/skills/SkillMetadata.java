// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.core.skills.placeholders.PlaceholderMeta;
import io.lumine.mythic.core.skills.variables.VariableRegistry;

import java.util.Collection;

/** The state of one skill cast: cause, caster, trigger, origin, targets, power, variables. */
public interface SkillMetadata extends PlaceholderMeta {
    SkillTrigger getCause();

    VariableRegistry getVariables();

    void setOrigin(AbstractLocation origin);

    void setPower(float power);

    Collection<AbstractEntity> getEntityTargets();

    Collection<AbstractLocation> getLocationTargets();

    void setEntityTarget(AbstractEntity target);

    boolean isCancelled();

    void setCancelled(boolean cancelled);

    SkillMetadata deepClone();
}
