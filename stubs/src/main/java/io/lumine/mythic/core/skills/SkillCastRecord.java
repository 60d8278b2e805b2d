// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.core.skills;

import java.util.List;

/** One recorded cast of a stand-in skill: its line, caster, trigger cause, triggering entity and targets. */
public record SkillCastRecord(String line, String caster, String trigger, String triggerEntity, List<String> targets) {
    @Override
    public String toString() {
        return "[skill] " + line + " caster=" + caster + " trigger=" + trigger
                + (triggerEntity == null ? "" : " (" + triggerEntity + ")") + " targets=" + targets;
    }
}
