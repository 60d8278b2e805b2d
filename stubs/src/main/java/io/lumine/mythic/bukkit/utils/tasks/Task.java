// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.tasks;

import io.lumine.mythic.bukkit.utils.terminable.Terminable;
import org.bukkit.scheduler.BukkitTask;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** A scheduled piece of work; closing it cancels the server task. */
public class Task implements Runnable, Terminable {
    private final Consumer<Task> body;
    private final boolean repeating;
    private final AtomicInteger timesRan = new AtomicInteger();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile BukkitTask handle;

    Task(Consumer<Task> body, boolean repeating) {
        this.body = body;
        this.repeating = repeating;
    }

    void attach(BukkitTask handle) {
        this.handle = handle;
        if (cancelled.get()) handle.cancel();
    }

    @Override
    public void run() {
        if (cancelled.get()) return;
        try {
            body.accept(this);
        } catch (Throwable t) {
            System.err.println("[Schedulers] Task threw " + t);
            t.printStackTrace();
        } finally {
            timesRan.incrementAndGet();
            if (!repeating) cancelled.set(true);
        }
    }

    /** How many times the body has run so far (0 during the first run). */
    public int getTimesRan() {
        return timesRan.get();
    }

    /** Stops the task; false when it was already stopped. */
    public boolean stop() {
        if (cancelled.getAndSet(true)) return false;
        BukkitTask h = handle;
        if (h != null) h.cancel();
        return true;
    }

    @Override
    public void close() {
        stop();
    }
}
