/*
 * Builds a point-in-time ServerSnapshot of a running Bukkit server. It gathers online players with
 * position and vitals, server identity from config, TPS averages from a shared TpsMonitor, and
 * host hardware from a SystemInfoService. It also lists installed plugins plus jars parked in a
 * plugins-disabled folder, and name bans alongside active kick blocks. collect is the single entry
 * point: each private helper returns one list or string that it passes straight into the
 * ServerSnapshot constructor.
 */
package garsator.components;

import java.io.File;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarFile;

import garsator.data.ModerationEntry;
import garsator.data.PlayerSnapshot;
import garsator.data.PluginSnapshot;
import garsator.data.ServerSnapshot;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class SnapshotService {
    private final JavaPlugin plugin;
    private final KickBlockRepository kickBlockRepository;
    private final SystemInfoService systemInfoService;
    private final TpsMonitor tpsMonitor;

    public SnapshotService(JavaPlugin plugin, KickBlockRepository kickBlockRepository, TpsMonitor tpsMonitor) {
        this.plugin = plugin;
        this.kickBlockRepository = kickBlockRepository;
        // The SystemInfoService is created here from the plugin's config object and is owned by
        // this service rather than passed in.
        this.systemInfoService = new SystemInfoService(plugin.getConfig());
        this.tpsMonitor = tpsMonitor;
    }

    public ServerSnapshot collect() {
        Server server = plugin.getServer();
        // One timestamp is taken per snapshot and reused both as the snapshot time and as every
        // player's lastPlayed value, so they always match exactly.
        String timestamp = Instant.now().toString();
        List<PlayerSnapshot> players = new ArrayList<>();

        for (Player player : server.getOnlinePlayers()) {
            Location location = player.getLocation();
            String uuid = player.getUniqueId().toString();
            // Money is filled with zero and exp with the player's level. online is true because
            // only online players are iterated. firstPlayed is empty text when no first join is
            // recorded. The play statistic is stored in the field named playTimeTicks.
            players.add(new PlayerSnapshot(
                    uuid,
                    player.getName(),
                    player.getWorld().getName(),
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    0D,
                    player.getLevel(),
                    "https://mc-heads.net/avatar/" + uuid,
                    true,
                    player.getHealth(),
                    player.getFoodLevel(),
                    player.getGameMode().name(),
                    player.getPing(),
                    instantFromMillis(player.getFirstPlayed()),
                    timestamp,
                    player.getStatistic(Statistic.PLAY_ONE_MINUTE)
            ));
        }

        // server.id falls back to "survival" and server.name to Server.getName() when those paths
        // are absent from config.
        return new ServerSnapshot(
                timestamp,
                plugin.getConfig().getString("server.id", "survival"),
                plugin.getConfig().getString("server.name", server.getName()),
                serverType(server),
                server.getVersion(),
                server.getBukkitVersion(),
                server.getOnlinePlayers().size(),
                server.getMaxPlayers(),
                tpsMonitor.currentTps(),
                systemInfoService.collect(),
                players,
                collectPlugins(server),
                collectModerationEntries(server)
        );
    }

    /**
     * Every plugin known to the plugin manager is listed with its live enabled flag and
     * restartDisabled=false. Parked jars are then appended as enabled=false, restartDisabled=true.
     * A name present in both places appears twice, and because List.sort is stable the loaded
     * entry stays ahead of its parked twin.
     */
    private List<PluginSnapshot> collectPlugins(Server server) {
        List<PluginSnapshot> plugins = new ArrayList<>();
        for (Plugin installedPlugin : server.getPluginManager().getPlugins()) {
            plugins.add(new PluginSnapshot(
                    installedPlugin.getName(),
                    installedPlugin.getDescription().getVersion(),
                    installedPlugin.getDescription().getDescription(),
                    String.join(", ", installedPlugin.getDescription().getAuthors()),
                    installedPlugin.isEnabled(),
                    false
            ));
        }
        plugins.addAll(collectRestartDisabledPlugins());
        // Sorting ignores case, e.g. "alpha", "Beta", "gamma" rather than all capitalised names
        // first.
        plugins.sort((left, right) -> left.name().compareToIgnoreCase(right.name()));
        return plugins;
    }

    /**
     * File.listFiles yields null when the folder is missing or unreadable, which gives an empty
     * list here. Jars that cannot be described are dropped one at a time without stopping the
     * scan.
     */
    private List<PluginSnapshot> collectRestartDisabledPlugins() {
        List<PluginSnapshot> plugins = new ArrayList<>();
        File disabledDirectory = disabledPluginsDirectory();
        // The suffix is compared in lowercase with Locale.ROOT, so Foo.JAR also qualifies.
        File[] jarFiles = disabledDirectory.listFiles((directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jarFiles == null) {
            return plugins;
        }

        for (File jarFile : jarFiles) {
            PluginSnapshot snapshot = describeDisabledPlugin(jarFile);
            if (snapshot != null) {
                plugins.add(snapshot);
            }
        }
        return plugins;
    }

    /**
     * Reads the jar's plugin.yml into a PluginDescriptionFile and returns a snapshot marked not
     * enabled and restartDisabled. A jar without plugin.yml returns null silently. Any exception,
     * such as a corrupt jar or invalid descriptor, is logged as a warning and also returns null,
     * since the catch covers every Exception.
     */
    private PluginSnapshot describeDisabledPlugin(File jarFile) {
        // try-with-resources closes both the jar and the inner stream even when parsing throws.
        try (JarFile jar = new JarFile(jarFile)) {
            if (jar.getEntry("plugin.yml") == null) {
                return null;
            }
            try (InputStream inputStream = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(inputStream);
                return new PluginSnapshot(
                        description.getName(),
                        description.getVersion(),
                        description.getDescription(),
                        String.join(", ", description.getAuthors()),
                        false,
                        true
                );
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Unable to read disabled plugin jar " + jarFile.getName() + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * The data folder is plugins/<name>, so its grandparent is the server root; without a
     * grandparent, the working directory is used.
     */
    private File disabledPluginsDirectory() {
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        File serverDirectory = pluginsDirectory == null ? null : pluginsDirectory.getParentFile();
        if (serverDirectory == null) {
            serverDirectory = new File(".");
        }
        // For example, a data folder of server/plugins/Example resolves to
        // server/plugins-disabled.
        return new File(serverDirectory, "plugins-disabled");
    }

    /**
     * Name bans come first, then active kick blocks from the repository, each mapped to a
     * ModerationEntry of type ban or kick. A ban with no expiration yields a null expiresAt, which
     * SnapshotJson writes as JSON null.
     */
    private List<ModerationEntry> collectModerationEntries(Server server) {
        List<ModerationEntry> entries = new ArrayList<>();
        for (BanEntry banEntry : server.getBanList(BanList.Type.NAME).getBanEntries()) {
            entries.add(new ModerationEntry(
                    banEntry.getTarget(),
                    "ban",
                    banEntry.getReason(),
                    formatDate(banEntry.getExpiration()),
                    banEntry.getSource()
            ));
        }
        // Kick blocks get a fixed source label instead of a moderator name, and their expiresAt is
        // the text from its toString.
        for (KickBlockRepository.KickBlockEntry block : kickBlockRepository.listActive()) {
            entries.add(new ModerationEntry(
                    block.playerName(),
                    "kick",
                    block.reason(),
                    block.expiresAt().toString(),
                    "DataerMC"
            ));
        }
        return entries;
    }

    /**
     * Converts a ban date to ISO-8601 text at UTC, ending in Z. A null date stays null, so
     * permanent bans remain distinguishable.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant().atOffset(ZoneOffset.UTC).toString();
    }

    /**
     * Bukkit reports 0 for a player with no recorded first join. Zero or negative values become
     * empty text, anything else becomes ISO-8601 instant text.
     */
    private String instantFromMillis(long millis) {
        if (millis <= 0L) {
            return "";
        }
        return Instant.ofEpochMilli(millis).toString();
    }

    /**
     * A missing, blank or auto value (any case, surrounding spaces ignored) derives the type from
     * the lowercased server name, a space and the Bukkit version. Any other value is returned
     * trimmed, e.g. " custom " becomes "custom".
     */
    private String serverType(Server server) {
        String configuredType = plugin.getConfig().getString("server.type", "auto");
        if (configuredType == null || configuredType.isBlank() || "auto".equalsIgnoreCase(configuredType.trim())) {
            return server.getName().toLowerCase() + " " + server.getBukkitVersion();
        }
        return configuredType.trim();
    }
}
