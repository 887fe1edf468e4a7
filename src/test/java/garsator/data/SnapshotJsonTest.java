package garsator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

class SnapshotJsonTest {
    @Test
    void escapesTextAndWritesBlankOrMissingValuesAsTheFormatSays() {
        String name = "Srv \"A\"\\\n\t\u0001";
        ServerSnapshot snapshot = new ServerSnapshot("now", "id", name, "type", "v", "b", 0, 20, new double[]{19.5, 20, 20},
                new SystemInfo(null, "gpu", "mem"), List.of(),
                List.of(new PluginSnapshot("P", "1", " ", null, true, false)),
                List.of(new ModerationEntry("Bo", "ban", "r", null, "s")));
        String json = SnapshotJson.toJson(snapshot);

        JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(name, parsed.getAsJsonArray("servers").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(json.contains("\"serverStatus\":{\"cpu\":\"\",\"gpu\":\"gpu\",\"memory\":\"mem\",\"tps\":19.500,"));
        assertTrue(json.contains("{\"name\":\"P\",\"version\":\"1\",\"description\":null,\"authors\":\"\","));
        assertTrue(json.contains("\"expiresAt\":null"));
    }
}
