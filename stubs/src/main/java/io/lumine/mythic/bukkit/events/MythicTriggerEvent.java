// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.skills.IParentSkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when the host runs a trigger for a caster: the skill that triggered and its metadata. */
public class MythicTriggerEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    private final SkillMetadata skillMetadata;
    private final IParentSkill parent;

    public MythicTriggerEvent(SkillMetadata skillMetadata, IParentSkill parent) {
        this.skillMetadata = skillMetadata;
        this.parent = parent;
    }

    public SkillMetadata getSkillMetadata() {
        return skillMetadata;
    }

    public IParentSkill getParent() {
        return parent;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
