// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: a scheduled task that can be cancelled.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
