/*
 * Estimates ticks per second by stamping System.nanoTime on every scheduler tick into a ring
 * buffer, then dividing tick counts by elapsed time over one-, five- and fifteen-minute windows.
 * start records one stamp and schedules recording every tick, stop cancels that task, and
 * currentTps reads the buffer.
 */
package garsator.components;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class TpsMonitor {
    private static final int TICKS_PER_SECOND = 20;
    private static final int ONE_MINUTE_TICKS = 60 * TICKS_PER_SECOND;
    private static final int FIVE_MINUTE_TICKS = 5 * ONE_MINUTE_TICKS;
    private static final int FIFTEEN_MINUTE_TICKS = 15 * ONE_MINUTE_TICKS;
    /**
     * The buffer holds one slot more than fifteen minutes of ticks, because 18000 intervals need
     * 18001 timestamps.
     */
    private final long[] tickTimes = new long[FIFTEEN_MINUTE_TICKS + 1];
    /**
     * cursor indexes the newest stamp, and samples counts filled slots up to the buffer length.
     */
    private int cursor;
    private int samples;
    private BukkitTask task;

    public void start(JavaPlugin plugin) {
        recordTick();
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::recordTick, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public double[] currentTps() {
        return new double[]{
                calculateTps(ONE_MINUTE_TICKS),
                calculateTps(FIVE_MINUTE_TICKS),
                calculateTps(FIFTEEN_MINUTE_TICKS)
        };
    }

    private void recordTick() {
        cursor = (cursor + 1) % tickTimes.length;
        tickTimes[cursor] = System.nanoTime();
        if (samples < tickTimes.length) {
            samples++;
        }
    }

    /**
     * Uses at most samples-1 intervals. For example, 100 ticks spanning 5 seconds gives 20, while
     * spanning 10 seconds gives 10. Results are clamped to 0..20, and the method returns 20 when
     * fewer than two stamps exist or a zero stamp marks an unwritten slot.
     */
    private double calculateTps(int requestedTicks) {
        if (samples < 2) {
            return TICKS_PER_SECOND;
        }
        int ticks = Math.min(requestedTicks, samples - 1);
        int oldestIndex = cursor - ticks;
        // Wraps backwards, e.g. cursor 3 with 10 ticks gives index 17994.
        if (oldestIndex < 0) {
            oldestIndex += tickTimes.length;
        }
        long newest = tickTimes[cursor];
        long oldest = tickTimes[oldestIndex];
        if (oldest == 0L || newest <= oldest) {
            return TICKS_PER_SECOND;
        }
        double elapsedSeconds = (newest - oldest) / 1_000_000_000D;
        if (elapsedSeconds <= 0D) {
            return TICKS_PER_SECOND;
        }
        return Math.min(TICKS_PER_SECOND, Math.max(0D, ticks / elapsedSeconds));
    }
}
