// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;

/** Builds the metadata for trigger-driven casts. */
public class SkillEventBus {
    public SkillMetadata buildSkillMetadata(SkillTrigger cause, SkillCaster caster, AbstractEntity trigger,
                                            AbstractLocation origin, boolean targetTrigger) {
        SkillMetadataImpl meta = new SkillMetadataImpl(cause, caster, trigger);
        if (origin != null) meta.setOrigin(origin);
        if (targetTrigger && trigger != null) meta.setEntityTarget(trigger);
        return meta;
    }
}
