// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils;

import io.lumine.mythic.bukkit.utils.events.SubscriptionBuilder;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

/** Functional event subscriptions and event calls on the server's plugin manager. */
public final class Events {

    private Events() {
    }

    public static <T extends Event> SubscriptionBuilder<T> subscribe(Class<T> eventClass) {
        return subscribe(eventClass, EventPriority.NORMAL);
    }

    public static <T extends Event> SubscriptionBuilder<T> subscribe(Class<T> eventClass, EventPriority priority) {
        return new SubscriptionBuilder<>(eventClass, priority);
    }

    /** Fires the event to every listener. */
    public static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    /** Fires the event and hands it back, so its state (cancelled, results) can be read. */
    public static <T extends Event> T callAndReturn(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }
}
