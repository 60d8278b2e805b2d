// Stand-in for org.bukkit.plugin.RegisteredListener (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One registration: which event class, which listener and executor, its priority and owner. */
public class RegisteredListener {
    private final Class<? extends Event> eventClass;
    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final EventExecutor executor;
    private final boolean ignoreCancelled;

    public RegisteredListener(Class<? extends Event> eventClass, Listener listener, EventExecutor executor,
                              EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.eventClass = eventClass;
        this.listener = listener;
        this.priority = priority;
        this.plugin = plugin;
        this.executor = executor;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Class<? extends Event> getEventClass() {
        return eventClass;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Runs the executor unless the event is cancelled and this registration ignores cancelled events. */
    public void callEvent(Event event) throws EventException {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        executor.execute(listener, event);
    }
}
