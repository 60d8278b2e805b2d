// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills;

/** A skill that runs other skills. */
public interface IParentSkill {
    String getInternalName();
}
