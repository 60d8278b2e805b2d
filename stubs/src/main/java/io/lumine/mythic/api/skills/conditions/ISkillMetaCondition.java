// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills.conditions;

import io.lumine.mythic.api.skills.SkillMetadata;

/** A condition checked against the whole skill metadata. */
public interface ISkillMetaCondition {
    boolean check(SkillMetadata data);
}
