/*
 * Record of one moderation action as text: target, type, reason, expiry and source.
 */
package garsator.data;

public record ModerationEntry(
        String playerName,
        String type,
        String reason,
        String expiresAt,
        String source
) {
}
