// Stand-in for org.bukkit.event.Event (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.event;

/** Base of every event; each concrete event class keeps its own static HandlerList. */
public abstract class Event {
    private final boolean async;
    private String name;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Fires this event through the server's plugin manager; false when it ended cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
