// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.events;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.logging.Log;
import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * One registered handler. It is its own Listener, registered with the server's plugin manager
 * under the host plug-in; terminate (or unregister) removes it.
 */
public class Subscription<T extends Event> implements Terminable, Listener, EventExecutor {
    private final Class<T> eventClass;
    private final EventPriority priority;
    private final boolean handleSubclasses;
    private final List<Predicate<? super T>> filters;
    private final BiConsumer<Subscription<T>, ? super T> handler;
    private final AtomicBoolean active = new AtomicBoolean(true);

    Subscription(Class<T> eventClass, EventPriority priority, boolean handleSubclasses,
                 List<Predicate<? super T>> filters, BiConsumer<Subscription<T>, ? super T> handler) {
        this.eventClass = eventClass;
        this.priority = priority;
        this.handleSubclasses = handleSubclasses;
        this.filters = filters;
        this.handler = handler;
    }

    void register() {
        Plugin owner = MythicBukkit.inst();
        if (owner == null) throw new IllegalStateException("The host plug-in is not loaded; cannot subscribe to " + eventClass.getSimpleName());
        Bukkit.getPluginManager().registerEvent(eventClass, this, priority, this, owner, false);
    }

    @Override
    public void execute(Listener listener, Event event) {
        if (!active.get()) return;
        if (handleSubclasses ? !eventClass.isInstance(event) : event.getClass() != eventClass) return;
        T typed = eventClass.cast(event);
        try {
            for (Predicate<? super T> filter : filters) {
                if (!filter.test(typed)) return;
            }
            handler.accept(this, typed);
        } catch (Throwable t) {
            Log.error("Unhandled exception in a " + eventClass.getSimpleName() + " handler: " + t);
            t.printStackTrace();
        }
    }

    /** Removes the handler; false when it was already removed. */
    public boolean unregister() {
        if (!active.getAndSet(false)) return false;
        HandlerList.unregisterAll(this);
        return true;
    }

    @Override
    public void close() {
        unregister();
    }
}
