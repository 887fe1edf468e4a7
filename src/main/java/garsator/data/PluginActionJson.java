package garsator.data;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads the backend's action list: a JSON array of objects keyed by PluginAction's own names; a
 * missing or null key gives null.
 */
public final class PluginActionJson {
    private static final Gson GSON = new Gson();

    private PluginActionJson() {
    }

    /**
     * Any body that is not an array of objects throws IllegalArgumentException.
     */
    public static List<PluginAction> fromJson(String json) {
        PluginAction[] actions;
        try {
            actions = GSON.fromJson(json, PluginAction[].class);
        } catch (JsonParseException exception) {
            throw new IllegalArgumentException("Invalid plugin actions JSON.", exception);
        }
        // Gson gives null for an empty body or a literal null, and "[null]" gives a null element.
        // Both are refused here, so callers never get a null action.
        if (actions == null || Arrays.stream(actions).anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Plugin actions JSON is not an array of objects.");
        }
        // The list cannot be modified.
        return List.of(actions);
    }
}
