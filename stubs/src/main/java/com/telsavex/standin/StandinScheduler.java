// Stand-in server: the scheduler, running plugin tasks on the server's tick counter.
package com.telsavex.standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    public StandinScheduler(StandinServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(period, 1));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    // Runs every task due at or before this tick, by due tick and then by creation order.
    void runDue(long tick) {
        while (true) {
            Task next = null;
            for (Task task : tasks) {
                if (task.cancelled || task.nextRun > tick) {
                    continue;
                }
                if (next == null || task.nextRun < next.nextRun
                        || (task.nextRun == next.nextRun && task.id < next.id)) {
                    next = task;
                }
            }
            if (next == null) {
                break;
            }
            if (next.period > 0) {
                next.nextRun += next.period;
            } else {
                tasks.remove(next);
            }
            try {
                next.runnable.run();
            } catch (Throwable t) {
                server.printError("Task #" + next.id + " for " + next.plugin.getName() + " generated an exception", t);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(nextId++, plugin, runnable, server.getCurrentTick() + Math.max(delay, 1), period);
        tasks.add(task);
        if (runnable instanceof BukkitRunnable bukkitRunnable) {
            bukkitRunnable.bindTask(task);
        }
        return task;
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
