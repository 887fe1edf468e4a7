/*
 * Serializes a ServerSnapshot into one compact JSON object by hand, appending to a single
 * StringBuilder. toJson writes five top-level keys in fixed order: players, serverStatus, servers,
 * plugins and moderationEntries. Each section helper returns the same builder so the caller can
 * chain the separating comma. Typed appendField overloads handle text, whole numbers, decimals and
 * booleans, while escape turns keys and text values into valid JSON string content.
 */
package garsator.data;

import java.util.Locale;

public final class SnapshotJson {
    private SnapshotJson() {
    }

    /**
     * Commas are placed only between sections, never after the last one, which keeps the output
     * valid JSON.
     */
    public static String toJson(ServerSnapshot snapshot) {
        StringBuilder json = new StringBuilder();
        json.append('{');
        appendPlayers(json, snapshot).append(',');
        appendServerStatus(json, snapshot).append(',');
        appendServers(json, snapshot).append(',');
        appendPlugins(json, snapshot).append(',');
        appendModerationEntries(json, snapshot);
        json.append('}');
        return json.toString();
    }

    /**
     * Only the one-minute TPS value is written here, and the snapshot timestamp becomes
     * lastUpdated.
     */
    private static StringBuilder appendServerStatus(StringBuilder json, ServerSnapshot snapshot) {
        json.append("\"serverStatus\":{");
        appendField(json, "cpu", snapshot.systemInfo().cpu()).append(',');
        appendField(json, "gpu", snapshot.systemInfo().gpu()).append(',');
        appendField(json, "memory", snapshot.systemInfo().memory()).append(',');
        appendField(json, "tps", snapshot.currentTps()).append(',');
        appendField(json, "onlinePlayers", snapshot.onlinePlayers()).append(',');
        appendField(json, "maxPlayers", snapshot.maxPlayers()).append(',');
        appendField(json, "lastUpdated", snapshot.timestamp());
        json.append('}');
        return json;
    }

    /**
     * Writes this server as the single element of a servers array, with online always written as
     * true.
     */
    private static StringBuilder appendServers(StringBuilder json, ServerSnapshot snapshot) {
        json.append("\"servers\":[{");
        appendField(json, "id", snapshot.serverId()).append(',');
        appendField(json, "name", snapshot.serverName()).append(',');
        appendField(json, "type", snapshot.serverType()).append(',');
        appendField(json, "tps", snapshot.currentTps()).append(',');
        appendField(json, "playerCount", snapshot.onlinePlayers()).append(',');
        appendField(json, "maxPlayers", snapshot.maxPlayers()).append(',');
        appendField(json, "online", true);
        json.append("}]");
        return json;
    }

    /**
     * A comma is written before every player except the first, so an empty list becomes [].
     * Location is nested as its own object.
     */
    private static StringBuilder appendPlayers(StringBuilder json, ServerSnapshot snapshot) {
        json.append("\"players\":[");
        for (int index = 0; index < snapshot.players().size(); index++) {
            if (index > 0) {
                json.append(',');
            }
            PlayerSnapshot player = snapshot.players().get(index);
            json.append('{');
            appendField(json, "name", player.name()).append(',');
            appendField(json, "uuid", player.uuid()).append(',');
            appendField(json, "money", player.money()).append(',');
            appendField(json, "exp", player.exp()).append(',');
            appendLocation(json, player).append(',');
            appendField(json, "headSkinUrl", player.headSkinUrl()).append(',');
            appendField(json, "online", player.online()).append(',');
            appendField(json, "ping", player.ping()).append(',');
            appendField(json, "gameMode", player.gameMode()).append(',');
            appendField(json, "health", player.health()).append(',');
            appendField(json, "foodLevel", player.foodLevel()).append(',');
            appendField(json, "firstPlayed", player.firstPlayed()).append(',');
            appendField(json, "lastPlayed", player.lastPlayed()).append(',');
            appendField(json, "playTimeTicks", player.playTimeTicks());
            json.append('}');
        }
        json.append(']');
        return json;
    }

    /**
     * description goes through the nullable writer, so a missing or blank description becomes JSON
     * null. A null name, version or authors value becomes an empty string instead.
     */
    private static StringBuilder appendPlugins(StringBuilder json, ServerSnapshot snapshot) {
        json.append("\"plugins\":[");
        for (int index = 0; index < snapshot.plugins().size(); index++) {
            if (index > 0) {
                json.append(',');
            }
            PluginSnapshot plugin = snapshot.plugins().get(index);
            json.append('{');
            appendField(json, "name", plugin.name()).append(',');
            appendField(json, "version", plugin.version()).append(',');
            appendNullableField(json, "description", plugin.description()).append(',');
            appendField(json, "authors", plugin.authors()).append(',');
            appendField(json, "enabled", plugin.enabled()).append(',');
            appendField(json, "restartDisabled", plugin.restartDisabled());
            json.append('}');
        }
        json.append(']');
        return json;
    }

    /**
     * expiresAt is nullable, so permanent bans appear as null rather than an empty string.
     */
    private static StringBuilder appendModerationEntries(StringBuilder json, ServerSnapshot snapshot) {
        json.append("\"moderationEntries\":[");
        for (int index = 0; index < snapshot.moderationEntries().size(); index++) {
            if (index > 0) {
                json.append(',');
            }
            ModerationEntry entry = snapshot.moderationEntries().get(index);
            json.append('{');
            appendField(json, "playerName", entry.playerName()).append(',');
            appendField(json, "type", entry.type()).append(',');
            appendField(json, "reason", entry.reason()).append(',');
            appendNullableField(json, "expiresAt", entry.expiresAt()).append(',');
            appendField(json, "source", entry.source());
            json.append('}');
        }
        json.append(']');
        return json;
    }

    /**
     * Coordinates are written with three decimals, e.g. an x of 12.34567 becomes 12.346.
     */
    private static StringBuilder appendLocation(StringBuilder json, PlayerSnapshot player) {
        json.append("\"location\":{");
        appendField(json, "world", player.world()).append(',');
        appendField(json, "x", player.x()).append(',');
        appendField(json, "y", player.y()).append(',');
        appendField(json, "z", player.z());
        json.append('}');
        return json;
    }

    /**
     * Writes an array of three-decimal numbers, e.g. values 20 and 19.5 become
     * "tps":[20.000,19.500].
     */
    private static StringBuilder appendTps(StringBuilder json, double[] tps) {
        json.append("\"tps\":[");
        for (int index = 0; index < tps.length; index++) {
            if (index > 0) {
                json.append(',');
            }
            json.append(format(tps[index]));
        }
        json.append(']');
        return json;
    }

    /**
     * Null text becomes "" because escape maps null to empty.
     */
    private static StringBuilder appendField(StringBuilder json, String key, String value) {
        return json.append('"').append(escape(key)).append("\":\"").append(escape(value)).append('"');
    }

    /**
     * Null or blank text, including whitespace only, writes the literal null without quotes.
     */
    private static StringBuilder appendNullableField(StringBuilder json, String key, String value) {
        json.append('"').append(escape(key)).append("\":");
        if (value == null || value.isBlank()) {
            return json.append("null");
        }
        return json.append('"').append(escape(value)).append('"');
    }

    private static StringBuilder appendField(StringBuilder json, String key, int value) {
        return json.append('"').append(escape(key)).append("\":").append(value);
    }

    private static StringBuilder appendField(StringBuilder json, String key, double value) {
        return json.append('"').append(escape(key)).append("\":").append(format(value));
    }

    private static StringBuilder appendField(StringBuilder json, String key, boolean value) {
        return json.append('"').append(escape(key)).append("\":").append(value);
    }

    /**
     * Always uses three decimals with Locale.ROOT, so the separator is a dot whatever the server
     * locale, e.g. 19.98765 becomes 19.988.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Backslash, quote and the named control characters get their short escapes. Any other
     * character below 0x20 becomes a backslash-u escape with four hex digits, e.g. character 1
     * becomes backslash u0001. Everything else, including non-ASCII, is copied unchanged.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '\\' -> escaped.append("\\\\");
                case '"' -> escaped.append("\\\"");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (character < 0x20) {
                        escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                }
            }
        }
        return escaped.toString();
    }
}
