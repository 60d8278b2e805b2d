// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils.tasks;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.bukkit.utils.promise.Promise;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.function.Consumer;

/**
 * Runs work through the server's BukkitScheduler under the host plug-in, either on the main
 * thread or off it. Delays and intervals are in ticks.
 */
public class Scheduler {
    private final boolean async;

    public Scheduler(boolean async) {
        this.async = async;
    }

    /** Runs the work as soon as possible (on the next tick); the promise completes after it. */
    public Promise<Void> run(Runnable runnable) {
        Promise<Void> promise = new Promise<>();
        Task task = new Task(t -> {
            try {
                runnable.run();
                promise.complete(null);
            } catch (RuntimeException | Error e) {
                promise.fail(e);
                throw e;
            }
        }, false);
        BukkitScheduler scheduler = Bukkit.getScheduler();
        task.attach(async ? scheduler.runTaskAsynchronously(owner(), task) : scheduler.runTask(owner(), task));
        promise.setSource(task);
        return promise;
    }

    public Task runLater(Runnable runnable, long delayTicks) {
        Task task = new Task(t -> runnable.run(), false);
        BukkitScheduler scheduler = Bukkit.getScheduler();
        task.attach(async ? scheduler.runTaskLaterAsynchronously(owner(), task, delayTicks)
                : scheduler.runTaskLater(owner(), task, delayTicks));
        return task;
    }

    public Task runRepeating(Runnable runnable, long delayTicks, long intervalTicks) {
        return runRepeating(t -> runnable.run(), delayTicks, intervalTicks);
    }

    /** The consumer gets the task, so it can read getTimesRan() or stop itself. */
    public Task runRepeating(Consumer<Task> consumer, long delayTicks, long intervalTicks) {
        Task task = new Task(consumer, true);
        BukkitScheduler scheduler = Bukkit.getScheduler();
        BukkitTask handle = async ? scheduler.runTaskTimerAsynchronously(owner(), task, delayTicks, intervalTicks)
                : scheduler.runTaskTimer(owner(), task, delayTicks, intervalTicks);
        task.attach(handle);
        return task;
    }

    private static Plugin owner() {
        Plugin plugin = MythicBukkit.inst();
        if (plugin == null) throw new IllegalStateException("The host plug-in is not loaded; cannot schedule tasks");
        return plugin;
    }
}
