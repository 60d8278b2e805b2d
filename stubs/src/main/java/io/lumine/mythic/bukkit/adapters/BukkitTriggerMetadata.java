// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.adapters;

import io.lumine.mythic.api.skills.SkillMetadata;
import org.bukkit.event.entity.EntityDamageEvent;

/** Copies facts of the server event that triggered a skill into the skill's variables. */
public final class BukkitTriggerMetadata {

    private BukkitTriggerMetadata() {
    }

    /** Sets damage-amount and damage-cause from a damage event. */
    public static SkillMetadata apply(SkillMetadata meta, EntityDamageEvent event) {
        meta.getVariables().putString("damage-amount", String.valueOf(event.getDamage()));
        meta.getVariables().putString("damage-cause", String.valueOf(event.getCause()));
        return meta;
    }
}
