// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;
import io.lumine.mythic.core.skills.variables.VariableRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** One cast's state. */
public class SkillMetadataImpl implements SkillMetadata {
    private final SkillTrigger cause;
    private final SkillCaster caster;
    private final AbstractEntity trigger;
    private AbstractLocation origin;
    private float power;
    private boolean cancelled;
    private final Set<AbstractEntity> entityTargets = new LinkedHashSet<>();
    private final Set<AbstractLocation> locationTargets = new LinkedHashSet<>();
    private final Map<String, Object> metadata = new HashMap<>();
    private final VariableRegistry variables = new VariableRegistry();

    /** {@code trigger} is the triggering entity (an AbstractEntity) or null. */
    public SkillMetadataImpl(SkillTrigger cause, SkillCaster caster, Object trigger) {
        this.cause = cause;
        this.caster = caster;
        this.trigger = trigger instanceof AbstractEntity e ? e : null;
        this.origin = caster == null ? null : caster.getLocation();
        this.power = caster == null ? 1 : caster.getPower();
        if (trigger instanceof AbstractLocation l) this.origin = l;
    }

    @Override
    public SkillTrigger getCause() {
        return cause;
    }

    @Override
    public SkillCaster getCaster() {
        return caster;
    }

    @Override
    public AbstractEntity getTrigger() {
        return trigger;
    }

    @Override
    public VariableRegistry getVariables() {
        return variables;
    }

    @Override
    public void setOrigin(AbstractLocation origin) {
        this.origin = origin;
    }

    @Override
    public void setPower(float power) {
        this.power = power;
    }

    @Override
    public Collection<AbstractEntity> getEntityTargets() {
        return entityTargets;
    }

    @Override
    public Collection<AbstractLocation> getLocationTargets() {
        return locationTargets;
    }

    @Override
    public void setEntityTarget(AbstractEntity target) {
        entityTargets.clear();
        if (target != null) entityTargets.add(target);
    }

    @Override
    public Optional<Object> getMetadata(String key) {
        return Optional.ofNullable(metadata.get(key));
    }

    @Override
    public void setMetadata(String key, Object value) {
        if (value == null) metadata.remove(key);
        else metadata.put(key, value);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public SkillMetadata deepClone() {
        SkillMetadataImpl copy = new SkillMetadataImpl(cause, caster, trigger);
        copy.origin = origin;
        copy.power = power;
        copy.cancelled = cancelled;
        copy.entityTargets.addAll(entityTargets);
        copy.locationTargets.addAll(locationTargets);
        copy.metadata.putAll(metadata);
        copy.variables.putAll(variables.asMap());
        return copy;
    }
}
