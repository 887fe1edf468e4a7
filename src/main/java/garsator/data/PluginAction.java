/*
 * Record of a player action with kick time, reason and creation time, all as text.
 */
package garsator.data;

public record PluginAction(
        String playerName,
        String action,
        String kickTime,
        String reason,
        String createdAt
) {
}
