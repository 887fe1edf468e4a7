// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * An offline-mode player standing at spawn in "world" with full health and food, holding no
 * permissions.
 */
public class Player extends CommandSender {
    private final String name;
    private final long firstPlayed;
    private final long joinTick;

    public Player(Server server, String name, long firstPlayed, long joinTick) {
        super(server, false);
        this.name = name;
        this.firstPlayed = firstPlayed;
        this.joinTick = joinTick;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return new Location(0.5D, 64D, 0.5D);
    }

    public World getWorld() {
        return new World("world");
    }

    public int getLevel() {
        return 0;
    }

    public double getHealth() {
        return 20D;
    }

    public int getFoodLevel() {
        return 20;
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    public int getPing() {
        return 0;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    /**
     * PLAY_ONE_MINUTE counts the ticks this player has been online.
     */
    public int getStatistic(Statistic statistic) {
        // Ignores which statistic is asked and gives the ticks since joining, while Bukkit returns
        // the requested statistic.
        return (int) (server.getScheduler().currentTick() - joinTick);
    }

    public void kickPlayer(String message) {
        server.getOnlinePlayers().remove(this);
        server.print(name + " was kicked: " + message);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }
}
