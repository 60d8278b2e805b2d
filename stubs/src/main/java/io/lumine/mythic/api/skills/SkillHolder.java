// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.api.skills;

/** Marks something that owns skills (an item, a mob...). */
public interface SkillHolder {
    String getInternalName();
}
