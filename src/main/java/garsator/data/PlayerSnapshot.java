/*
 * Record of one player's state at snapshot time: identity, location, level, vitals, game mode,
 * ping, join times and play statistic.
 */
package garsator.data;

public record PlayerSnapshot(
        String uuid,
        String name,
        String world,
        double x,
        double y,
        double z,
        double money,
        int exp,
        String headSkinUrl,
        boolean online,
        double health,
        int foodLevel,
        String gameMode,
        int ping,
        String firstPlayed,
        String lastPlayed,
        int playTimeTicks
) {
}
