/*
 * Record of one collected server state: identity, counts, TPS averages, host info, players,
 * plugins and moderation entries.
 */
package garsator.data;

import java.util.List;

public record ServerSnapshot(
        String timestamp,
        String serverId,
        String serverName,
        String serverType,
        String serverVersion,
        String bukkitVersion,
        int onlinePlayers,
        int maxPlayers,
        double[] tps,
        SystemInfo systemInfo,
        List<PlayerSnapshot> players,
        List<PluginSnapshot> plugins,
        List<ModerationEntry> moderationEntries
) {
    /**
     * Returns the first TPS value, which is the one-minute average when filled by TpsMonitor, or 0
     * for an empty array.
     */
    public double currentTps() {
        return tps.length == 0 ? 0D : tps[0];
    }
}
