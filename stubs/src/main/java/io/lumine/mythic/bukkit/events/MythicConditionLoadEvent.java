// Stand-in for the host (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.events;

import io.lumine.mythic.api.config.MythicLineConfig;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Carries a condition line to the condition class that will be built for it. */
public class MythicConditionLoadEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    private final String conditionName;
    private final MythicLineConfig config;
    private final String argument;

    /** The condition's name, its parsed line, and the line as written. */
    public MythicConditionLoadEvent(String conditionName, MythicLineConfig config, String argument) {
        this.conditionName = conditionName;
        this.config = config;
        this.argument = argument;
    }

    public MythicLineConfig getConfig() {
        return config;
    }

    public String getArgument() {
        return argument;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
