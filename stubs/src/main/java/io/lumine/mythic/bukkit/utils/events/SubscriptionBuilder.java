// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.events;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Collects filters and options, then registers a handler as one Subscription. */
public class SubscriptionBuilder<T extends Event> {
    private final Class<T> eventClass;
    private final EventPriority priority;
    private final List<Predicate<? super T>> filters = new ArrayList<>();
    private boolean handleSubclasses;

    public SubscriptionBuilder(Class<T> eventClass, EventPriority priority) {
        this.eventClass = eventClass;
        this.priority = priority;
    }

    public SubscriptionBuilder<T> filter(Predicate<? super T> predicate) {
        filters.add(predicate);
        return this;
    }

    /** Lets events whose class extends the subscribed class through as well. */
    public SubscriptionBuilder<T> handleSubclasses() {
        this.handleSubclasses = true;
        return this;
    }

    public Subscription<T> handler(Consumer<? super T> handler) {
        return biHandler((subscription, event) -> handler.accept(event));
    }

    public Subscription<T> biHandler(BiConsumer<Subscription<T>, ? super T> handler) {
        Subscription<T> subscription = new Subscription<>(eventClass, priority, handleSubclasses,
                List.copyOf(filters), handler);
        subscription.register();
        return subscription;
    }
}
