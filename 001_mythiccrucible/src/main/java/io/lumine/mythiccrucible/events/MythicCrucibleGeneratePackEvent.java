package io.lumine.mythiccrucible.events;

import java.io.File;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired on the main thread after the resource pack has been generated and zipped. Carries the
 * zip file that was written.
 */
public class MythicCrucibleGeneratePackEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    @Getter private final File zippedOutput;

    public MythicCrucibleGeneratePackEvent(File zippedOutput) {
        this.zippedOutput = zippedOutput;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
