// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable: a Runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    // The scheduler binds the task to this runnable (bindTask) as it schedules it.
    public BukkitTask runTask(Plugin plugin) {
        checkNotScheduled();
        return Bukkit.getScheduler().runTask(plugin, this);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        checkNotScheduled();
        return Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        checkNotScheduled();
        return Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public void cancel() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        task.cancel();
    }

    // Called by the stand-in scheduler when it schedules this runnable (the first task is the one kept).
    public void bindTask(BukkitTask scheduled) {
        if (task == null) {
            task = scheduled;
        }
    }

    private void checkNotScheduled() {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
    }
}
