/*
 * Checks that PluginActionJson turns a JSON array into PluginAction records in order, and that it
 * rejects any other body with IllegalArgumentException.
 */
package garsator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class PluginActionJsonTest {
    @Test
    void readsAnArrayOfActionsWithMissingKeysAsNull() {
        List<PluginAction> actions = PluginActionJson.fromJson(
                "[{\"playerName\":\"Alex\",\"action\":\"kick\",\"kickTime\":\"10m\",\"reason\":\"AFK\",\"createdAt\":\"2026-01-01T00:00:00Z\"},"
                        + "{\"playerName\":\"Bo\",\"action\":\"unban\",\"reason\":null}]");
        assertEquals(List.of(new PluginAction("Alex", "kick", "10m", "AFK", "2026-01-01T00:00:00Z"),
                new PluginAction("Bo", "unban", null, null, null)), actions);
    }

    @Test
    void refusesBodiesThatAreNotAnArrayOfObjects() {
        // "" and "null" make Gson return null, and "[null]" holds a null element; the other three
        // bodies fail to parse.
        for (String body : List.of("", "null", "{\"action\":\"kick\"}", "[{\"action\":", "[null]", "[1]")) {
            assertThrows(IllegalArgumentException.class, () -> PluginActionJson.fromJson(body), body);
        }
    }
}
