// Stand-in for org.bukkit.scheduler.BukkitScheduler (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Tasks on the server's tick clock. A task with delay d runs on the d-th following tick (at least
 * the next one); a repeating task then every period ticks. Asynchronous tasks are run by the same
 * clock, but while they run {@link #isRunningAsync()} is true, so the server does not count that
 * as its main thread.
 */
public class BukkitScheduler {
    private static final ThreadLocal<Boolean> ASYNC = ThreadLocal.withInitial(() -> false);
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(nextId++, plugin, body, sync, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) if (t.id == taskId) t.cancelled = true;
        tasks.removeIf(t -> t.cancelled);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
        tasks.removeIf(t -> t.cancelled);
    }

    public synchronized void cancelAllTasks() {
        for (Task t : tasks) t.cancelled = true;
        tasks.clear();
    }

    /** True while an asynchronous task runs on the current thread. */
    public static boolean isRunningAsync() {
        return ASYNC.get();
    }

    /** Advances the clock to the given tick and runs every task due by then (called by the server). */
    public void mainThreadHeartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick = tick;
            for (Task t : tasks) if (!t.cancelled && t.nextRun <= tick) due.add(t);
            due.sort(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
        }
        for (Task t : due) {
            if (t.cancelled || !t.plugin.isEnabled()) {
                t.cancelled = true;
            } else {
                boolean wasAsync = ASYNC.get();
                ASYNC.set(!t.sync);
                try {
                    t.body.run();
                } catch (Throwable e) {
                    t.plugin.getLogger().log(java.util.logging.Level.WARNING,
                            "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
                } finally {
                    ASYNC.set(wasAsync);
                }
            }
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) t.nextRun = tick + t.period;
                else t.cancelled = true;
            }
        }
        synchronized (this) {
            tasks.removeIf(t -> t.cancelled);
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable body, boolean sync, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.sync = sync;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }
}
