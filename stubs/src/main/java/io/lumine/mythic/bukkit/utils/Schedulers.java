// Stand-in for the host's utility library (the host plug-in), written from the plug-in's calls.
package io.lumine.mythic.bukkit.utils;

import io.lumine.mythic.bukkit.utils.tasks.Scheduler;

/** The main-thread and off-thread schedulers, both driven by the server's tick clock. */
public final class Schedulers {
    private static final Scheduler SYNC = new Scheduler(false);
    private static final Scheduler ASYNC = new Scheduler(true);

    private Schedulers() {
    }

    public static Scheduler sync() {
        return SYNC;
    }

    public static Scheduler async() {
        return ASYNC;
    }
}
