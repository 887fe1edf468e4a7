// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

/**
 * A parsed plugin.yml; a file without a name or a main class is refused.
 */
public class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        // Bukkit throws InvalidDescriptionException here and also requires a version, which this
        // stub lets be missing.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        values = map;
    }

    public String getName() {
        return values.get("name").toString();
    }

    public String getMain() {
        return values.get("main").toString();
    }

    public String getVersion() {
        return Objects.toString(values.get("version"), null);
    }

    public String getDescription() {
        return Objects.toString(values.get("description"), null);
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (values.get("author") != null) {
            authors.add(values.get("author").toString());
        }
        authors.addAll(list("authors"));
        return authors;
    }

    public List<String> getDepend() {
        return list("depend");
    }

    /**
     * Each declared command name with its usage, or null where none is given.
     */
    public Map<?, ?> getCommands() {
        return values.get("commands") instanceof Map<?, ?> commands ? commands : Map.of();
    }

    private List<String> list(String key) {
        List<String> items = new ArrayList<>();
        if (values.get(key) instanceof List<?> list) {
            list.forEach(item -> items.add(item.toString()));
        }
        return items;
    }
}
