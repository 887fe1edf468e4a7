// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Runs sync tasks on the thread that calls tick, 20 times a second on a running server, and async
 * tasks on a pool of daemon threads. A task that throws is logged and the server goes on.
 */
public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "async-task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    /**
     * A delay below 1 runs the task on the next tick.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // The owner is not checked, so a disabled plug-in can still schedule tasks, unlike
        // Bukkit's server, which refuses them.
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        added.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick, 0L);
        async.execute(() -> run(scheduled));
        return scheduled;
    }

    public long currentTick() {
        return currentTick;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task; (task = added.poll()) != null; ) {
            tasks.add(task);
        }
        for (Iterator<BukkitTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
            BukkitTask task = iterator.next();
            if (task.isCancelled()) {
                iterator.remove();
            } else if (task.nextTick <= currentTick) {
                run(task);
                if (task.period < 1L) {
                    iterator.remove();
                } else {
                    task.nextTick += task.period;
                }
            }
        }
    }

    public void shutdown() {
        async.shutdown();
    }

    private void run(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException | Error exception) {
            server.print("[SEVERE] A task of " + task.owner.getName() + " failed: " + exception);
        }
    }
}
