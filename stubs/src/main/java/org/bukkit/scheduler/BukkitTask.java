// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task run once (period below 1) or every period ticks from nextTick on, until cancelled.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Public in Bukkit, package-private here.
     */
    boolean isCancelled() {
        return cancelled;
    }
}
