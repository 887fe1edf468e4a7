// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
