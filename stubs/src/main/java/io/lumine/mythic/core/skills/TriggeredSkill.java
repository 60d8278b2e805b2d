// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.adapters.AbstractLocation;
import io.lumine.mythic.api.skills.SkillCaster;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillTrigger;

import java.util.Queue;
import java.util.function.Consumer;

/** Runs the mechanics bound to a trigger once, at construction; tells whether a mechanic cancelled. */
public class TriggeredSkill {
    private final SkillMetadata data;
    private boolean cancelled;

    public TriggeredSkill(SkillTrigger cause, SkillCaster caster, AbstractLocation origin, AbstractEntity trigger,
                          Queue<SkillMechanic> mechanics, boolean runNow, Consumer<SkillMetadata> transformer) {
        SkillMetadataImpl meta = new SkillMetadataImpl(cause, caster, trigger);
        if (origin != null) meta.setOrigin(origin);
        if (trigger != null) meta.setEntityTarget(trigger);
        if (transformer != null) transformer.accept(meta);
        this.data = meta;
        if (mechanics != null) {
            for (SkillMechanic m : mechanics) {
                if (m.isUsableFromCaster(meta)) m.execute(meta);
            }
        }
        this.cancelled = meta.isCancelled();
    }

    public TriggeredSkill(SkillTrigger cause, SkillCaster caster, AbstractLocation origin, AbstractEntity trigger,
                          Queue<SkillMechanic> mechanics, boolean runNow) {
        this(cause, caster, origin, trigger, mechanics, runNow, null);
    }

    public boolean getCancelled() {
        return cancelled;
    }
}
