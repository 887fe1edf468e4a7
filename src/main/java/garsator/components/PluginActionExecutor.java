/*
 * Carries out lists of PluginAction commands: player kicks with an optional timed login block,
 * name bans and pardons, and turning other plugins on or off either live or by moving their jars
 * between the plugins folder and a sibling plugins-disabled folder. execute dispatches each action
 * by its lowercased name to one handler, and the plugin handlers resolve their target through
 * findManageablePlugin or findDisabledPluginJar, both of which refuse to act on this plugin
 * itself. Timed kicks are written to the KickBlockRepository, which onPlayerLogin checks on every
 * login to refuse entry until the stored expiry, deleting expired entries as it meets them. The
 * login check only runs once the object is registered as a Bukkit listener.
 */
package garsator.components;

import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import garsator.data.PluginAction;

import org.bukkit.BanList;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.UnknownDependencyException;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginActionExecutor implements Listener {

    /**
     * Fixed zone and pattern used only to render a block's expiry in the login refusal message, so
     * the shown time does not follow the server's default zone.
     */
    private static final ZoneId DISPLAY_ZONE = ZoneId.of("Asia/Hong_Kong");
    private static final DateTimeFormatter DISPLAY_TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(DISPLAY_ZONE);

    private final JavaPlugin plugin;
    /**
     * Holds timed kick blocks: kick writes them, ban and unkick delete them, and login reads and
     * prunes them.
     */
    private final KickBlockRepository kickBlockRepository;
    private final Logger logger;

    public PluginActionExecutor(JavaPlugin plugin, KickBlockRepository kickBlockRepository, Logger logger) {
        this.plugin = plugin;
        this.kickBlockRepository = kickBlockRepository;
        this.logger = logger;
    }

    /**
     * Runs the actions in list order, one at a time. An unknown action name only logs a warning
     * and does not stop the rest; an empty list does nothing.
     */
    public void execute(List<PluginAction> actions) {
        for (PluginAction action : actions) {
            execute(action);
        }
    }

    private void execute(PluginAction action) {
        // Matching ignores case, so "KICK" and "kick" reach the same handler. For the plugin
        // actions the target plugin name travels in playerName.
        switch (action.action().toLowerCase(Locale.ROOT)) {
            case "kick" -> executeKick(action);
            case "ban" -> executeBan(action);
            case "unban" -> executeUnban(action);
            case "unkick" -> executeUnkick(action);
            case "enable_plugin" -> executeEnablePlugin(action);
            case "disable_plugin" -> executeDisablePlugin(action);
            case "enable_plugin_on_restart" -> executeEnablePluginOnRestart(action);
            case "disable_plugin_on_restart" -> executeDisablePluginOnRestart(action);
            default -> logger.warning("Unsupported plugin action: " + action.action());
        }
    }

    /**
     * Live enable of an already loaded plugin without touching its jar; a plugin that is already
     * enabled is only logged.
     */
    private void executeEnablePlugin(PluginAction action) {
        Plugin targetPlugin = findManageablePlugin(action.playerName());
        if (targetPlugin == null) {
            return;
        }

        if (targetPlugin.isEnabled()) {
            logger.info("Plugin " + targetPlugin.getName() + " is already enabled.");
            return;
        }

        plugin.getServer().getPluginManager().enablePlugin(targetPlugin);
        logger.info("Enabled plugin " + targetPlugin.getName() + " from backend action.");
    }

    private void executeDisablePlugin(PluginAction action) {
        Plugin targetPlugin = findManageablePlugin(action.playerName());
        if (targetPlugin == null) {
            return;
        }

        if (!targetPlugin.isEnabled()) {
            logger.info("Plugin " + targetPlugin.getName() + " is already disabled.");
            return;
        }

        plugin.getServer().getPluginManager().disablePlugin(targetPlugin);
        logger.info("Disabled plugin " + targetPlugin.getName() + " from backend action.");
    }

    /**
     * Moves the target's jar into plugins-disabled so it is not loaded on the next start, then
     * disables it live if it is running. The move comes first, so if it fails the plugin keeps
     * running and nothing has changed. A jar with the same file name already in plugins-disabled
     * blocks the move instead of being overwritten.
     */
    private void executeDisablePluginOnRestart(PluginAction action) {
        Plugin targetPlugin = findManageablePlugin(action.playerName());
        if (targetPlugin == null) {
            return;
        }

        // Null when the plugin's code source is not a plain file, for example when it was loaded
        // from a directory; then there is no jar to move.
        File source = pluginJarFile(targetPlugin);
        if (source == null) {
            logger.warning("無法立即移動插件檔案，請關閉伺服器後再套用，或使用重啟前移動模式。");
            return;
        }

        File disabledDirectory = disabledPluginsDirectory();
        // mkdirs is tried only when the folder is missing, and a false result there means it could
        // not be created.
        if (!disabledDirectory.exists() && !disabledDirectory.mkdirs()) {
            logger.warning("Unable to create disabled plugin directory: " + disabledDirectory.getAbsolutePath());
            return;
        }

        Path destination = disabledDirectory.toPath().resolve(source.getName());
        if (Files.exists(destination)) {
            logger.warning("Disabled plugin jar already exists: " + destination);
            return;
        }

        try {
            // Plain move without REPLACE_EXISTING, which would fail on an existing target; the
            // check above already rules that case out.
            Files.move(source.toPath(), destination);
            if (targetPlugin.isEnabled()) {
                plugin.getServer().getPluginManager().disablePlugin(targetPlugin);
            }
            logger.info("Moved plugin " + targetPlugin.getName() + " to plugins-disabled. It will stay disabled after restart.");
        } catch (Exception exception) {
            logger.warning("無法立即移動插件檔案，請關閉伺服器後再套用，或使用重啟前移動模式。 Cause: " + exception.getMessage());
        }
    }

    /**
     * Reverse of disable-on-restart: finds the jar in plugins-disabled whose plugin.yml name
     * matches, moves it back into plugins, then tries to load and enable it now. The self check is
     * done here because this path never goes through findManageablePlugin. If loading fails, the
     * jar still stays in plugins, so the server picks it up on the next start.
     */
    private void executeEnablePluginOnRestart(PluginAction action) {
        if (isDataerMc(action.playerName())) {
            logger.warning("Refusing to manage DataerMC itself from backend action.");
            return;
        }

        File source = findDisabledPluginJar(action.playerName());
        if (source == null) {
            logger.warning("Cannot find disabled plugin jar: " + action.playerName());
            return;
        }

        File pluginsDirectory = pluginsDirectory();
        Path destination = pluginsDirectory.toPath().resolve(source.getName());
        if (Files.exists(destination)) {
            logger.warning("Plugin jar already exists in plugins directory: " + destination);
            return;
        }

        try {
            // Tries an atomic move first. If the file system cannot do that, the catch retries
            // with a plain move and gives up only if that also fails.
            Files.move(source.toPath(), destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicMoveException) {
            try {
                Files.move(source.toPath(), destination);
            } catch (Exception exception) {
                logger.warning("無法立即移動插件檔案，請關閉伺服器後再套用，或使用重啟前移動模式。 Cause: " + exception.getMessage());
                return;
            }
        }

        try {
            // A null result skips enabling, and a plugin that is already enabled is not enabled a
            // second time.
            Plugin loadedPlugin = plugin.getServer().getPluginManager().loadPlugin(destination.toFile());
            if (loadedPlugin != null && !loadedPlugin.isEnabled()) {
                plugin.getServer().getPluginManager().enablePlugin(loadedPlugin);
            }
        } catch (UnknownDependencyException exception) {
            logger.warning("Plugin " + action.playerName() + " was moved back to plugins, but it needs missing dependencies before it can enable.");
        } catch (Exception exception) {
            logger.warning("Plugin " + action.playerName() + " was moved back to plugins. It may need a server restart before it can enable. Cause: " + exception.getMessage());
        }
    }

    /**
     * Shared lookup for the live actions and disable-on-restart. It logs and returns null for a
     * blank name, for this plugin's own name, or for a name the plugin manager does not know. The
     * name is trimmed first, so " Foo " looks up Foo.
     */
    private Plugin findManageablePlugin(String pluginName) {
        if (pluginName == null || pluginName.isBlank()) {
            logger.warning("Plugin action is missing a plugin name.");
            return null;
        }
        if (isDataerMc(pluginName)) {
            logger.warning("Refusing to manage DataerMC itself from backend action.");
            return null;
        }

        Plugin targetPlugin = plugin.getServer().getPluginManager().getPlugin(pluginName.trim());
        if (targetPlugin == null) {
            logger.warning("Cannot find plugin: " + pluginName);
            return null;
        }
        return targetPlugin;
    }

    private boolean isDataerMc(String pluginName) {
        // Trimmed and case-insensitive, so a padded or differently cased spelling of this plugin's
        // name still counts as itself.
        return pluginName != null && plugin.getName().equalsIgnoreCase(pluginName.trim());
    }

    private File pluginJarFile(Plugin targetPlugin) {
        try {
            // Finds the jar through the code source of the plugin's main class. A null protection
            // domain or code source surfaces as NullPointerException and a non-file URL as
            // IllegalArgumentException, and both give null.
            File file = new File(targetPlugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            return file.isFile() ? file : null;
        } catch (IllegalArgumentException | NullPointerException | URISyntaxException exception) {
            return null;
        }
    }

    /**
     * Matches on the name inside each jar's plugin.yml, not on the file name, so a renamed jar is
     * still found. Case is ignored, and the first match in listFiles order wins; that order is not
     * specified.
     */
    private File findDisabledPluginJar(String pluginName) {
        if (pluginName == null || pluginName.isBlank()) {
            return null;
        }

        File[] jarFiles = disabledPluginsDirectory().listFiles((directory, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        // listFiles returns null when the folder does not exist or cannot be read, for example
        // before any plugin has been disabled.
        if (jarFiles == null) {
            return null;
        }

        for (File jarFile : jarFiles) {
            String describedName = describePluginName(jarFile);
            if (describedName != null && describedName.equalsIgnoreCase(pluginName.trim())) {
                return jarFile;
            }
        }
        return null;
    }

    /**
     * Returns null for a jar without plugin.yml, or for one that fails to open or parse; only the
     * failure case is logged. Parsing with Bukkit's PluginDescriptionFile yields the same name the
     * server would load the plugin under.
     */
    private String describePluginName(File jarFile) {
        try (JarFile jar = new JarFile(jarFile)) {
            if (jar.getEntry("plugin.yml") == null) {
                return null;
            }
            try (InputStream inputStream = jar.getInputStream(jar.getEntry("plugin.yml"))) {
                PluginDescriptionFile description = new PluginDescriptionFile(inputStream);
                return description.getName();
            }
        } catch (Exception exception) {
            logger.warning("Unable to read plugin jar " + jarFile.getName() + ": " + exception.getMessage());
            return null;
        }
    }

    private File pluginsDirectory() {
        // The data folder sits inside the plugins folder, so plugins/<name> gives plugins. The
        // relative fallback applies only when the data folder has no parent.
        File pluginsDirectory = plugin.getDataFolder().getParentFile();
        return pluginsDirectory == null ? new File("plugins") : pluginsDirectory;
    }

    /**
     * Sibling of the plugins folder, for example /srv/mc/plugins gives /srv/mc/plugins-disabled. A
     * relative "plugins" has no parent, so ./plugins-disabled is used instead. Because the folder
     * is outside plugins, the server does not load these jars at startup.
     */
    private File disabledPluginsDirectory() {
        File pluginsDirectory = pluginsDirectory();
        File serverDirectory = pluginsDirectory.getParentFile();
        if (serverDirectory == null) {
            serverDirectory = new File(".");
        }
        return new File(serverDirectory, "plugins-disabled");
    }

    /**
     * A positive kickTime stores a login block until now plus the duration, even if the player is
     * offline, so an offline target is still kept out. For example, "30m" at 12:00 blocks logins
     * until 12:30. Zero, negative, blank or unparsable values kick once and set no block.
     */
    private void executeKick(PluginAction action) {
        String reason = action.reason();
        String message = reason == null || reason.isBlank() ? "Kicked by server operator." : reason;
        Duration duration = parseDuration(action.kickTime());
        if (!duration.isZero() && !duration.isNegative()) {
            Instant expiresAt = Instant.now().plus(duration);
            kickBlockRepository.save(action.playerName(), expiresAt, message);
        }

        // getPlayerExact needs the full name, not a prefix, so no similarly named player is
        // kicked.
        Player player = plugin.getServer().getPlayerExact(action.playerName());
        if (player == null) {
            logger.warning("Cannot kick offline or unknown player: " + action.playerName());
            return;
        }

        player.kickPlayer(message);
        logger.info("Kicked player " + action.playerName() + " from backend action.");
    }

    /**
     * Deletes any timed kick block first so the name ban alone decides access. It then bans by
     * name with a null expiry, which Bukkit treats as permanent, and kicks the player if they are
     * online.
     */
    private void executeBan(PluginAction action) {
        String reason = action.reason();
        String message = reason == null || reason.isBlank() ? "Banned by server operator." : reason;
        kickBlockRepository.delete(action.playerName());
        plugin.getServer().getBanList(BanList.Type.NAME).addBan(
                action.playerName(),
                message,
                null,
                "DataerMC"
        );

        Player player = plugin.getServer().getPlayerExact(action.playerName());
        if (player != null) {
            player.kickPlayer(message);
        }
        logger.info("Banned player " + action.playerName() + " from backend action.");
    }

    /**
     * Pardons only the name ban; a timed kick block, if any, is left to unkick or to its own
     * expiry.
     */
    private void executeUnban(PluginAction action) {
        plugin.getServer().getBanList(BanList.Type.NAME).pardon(action.playerName());
        logger.info("Unbanned player " + action.playerName() + " from backend action.");
    }

    private void executeUnkick(PluginAction action) {
        kickBlockRepository.delete(action.playerName());
        logger.info("Removed kick block for player " + action.playerName() + " from backend action.");
    }

    /**
     * Runs on every login attempt. A block whose expiry is at or before now (isBefore is false) is
     * deleted and the login goes ahead, so expired entries are cleaned up lazily. Otherwise the
     * login is refused with the stored reason and expiry.
     */
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        String playerName = event.getPlayer().getName();
        Optional<KickBlockRepository.KickBlock> block = kickBlockRepository.find(playerName);
        if (block.isEmpty()) {
            return;
        }

        Instant now = Instant.now();
        if (!now.isBefore(block.get().expiresAt())) {
            kickBlockRepository.delete(playerName);
            return;
        }

        event.disallow(PlayerLoginEvent.Result.KICK_OTHER, loginBlockedMessage(block.get()));
    }

    private String loginBlockedMessage(KickBlockRepository.KickBlock block) {
        // Two lines: the stored reason, then the expiry shown in the fixed display zone.
        return block.reason() + "\n" +
                "You can rejoin after: " + DISPLAY_TIME_FORMAT.format(block.expiresAt());
    }

    /**
     * Accepts an integer with an optional s, m, h or d suffix, ignoring case; a bare number means
     * seconds. For example, "2H" gives 2 hours and "90" gives 90 seconds. Anything that fails to
     * parse, such as "1.5h" or "5ms" (whose "5m" part is not a number), is logged and returns
     * zero, which the kick treats as no block.
     */
    private Duration parseDuration(String value) {
        if (value == null || value.isBlank()) {
            return Duration.ZERO;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        try {
            // Each check looks only at the last character, so at most one suffix branch can match
            // and their order does not matter.
            if (normalized.endsWith("s")) {
                return Duration.ofSeconds(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
            }
            if (normalized.endsWith("m")) {
                return Duration.ofMinutes(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
            }
            if (normalized.endsWith("h")) {
                return Duration.ofHours(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
            }
            if (normalized.endsWith("d")) {
                return Duration.ofDays(Long.parseLong(normalized.substring(0, normalized.length() - 1)));
            }
            return Duration.ofSeconds(Long.parseLong(normalized));
        } catch (NumberFormatException exception) {
            logger.warning("Invalid kickTime value: " + value);
            return Duration.ZERO;
        }
    }
}
