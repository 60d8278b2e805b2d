// Stand-in for org.bukkit.scheduler.BukkitTask (Bukkit/Paper server), written from the plug-in's calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
