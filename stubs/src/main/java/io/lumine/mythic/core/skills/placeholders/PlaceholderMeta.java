// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills.placeholders;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillCaster;

import java.util.Optional;

/** What a placeholder may read: the caster, the triggering entity and free metadata. */
public interface PlaceholderMeta {
    SkillCaster getCaster();

    AbstractEntity getTrigger();

    default double getLevel() {
        return getCaster() == null ? 0 : getCaster().getLevel();
    }

    Optional<Object> getMetadata(String key);

    void setMetadata(String key, Object value);
}
