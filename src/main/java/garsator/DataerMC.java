/*
 * Runs the plugin's lifecycle. When enabled, it reads the build metadata to pick the API base URL
 * and opens the kick-block store, which also supplies the instance id. It then wires the snapshot
 * service, HTTP client, action executor and command, and schedules two repeating main-thread
 * tasks. The snapshot task collects on the main thread and posts asynchronously. The action task
 * fetches actions asynchronously and hands any non-empty batch back to the main thread for
 * execution. `pollingActions` is shared between the scheduler tick and the async worker so that
 * polls never overlap.
 */
package garsator;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import garsator.components.KickBlockRepository;
import garsator.components.PluginActionExecutor;
import garsator.components.SnapshotCommand;
import garsator.components.SnapshotHttpClient;
import garsator.components.SnapshotService;
import garsator.components.TpsMonitor;
import garsator.data.PluginAction;
import garsator.data.ServerSnapshot;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DataerMC extends JavaPlugin {
    private static final String SELFHOST_EDITION = "selfhost";
    private static final String DEFAULT_SELFHOST_BASE_URL = "http://localhost:8080";
    private static final String DEFAULT_CLOUD_BASE_URL = "https://api.snapshot-cloud.example";

    private SnapshotService snapshotService;
    private SnapshotHttpClient httpClient;
    private BukkitTask snapshotTask;
    private BukkitTask actionTask;
    private PluginActionExecutor actionExecutor;
    private KickBlockRepository kickBlockRepository;
    private TpsMonitor tpsMonitor;
    /**
     * Set by the main-thread tick and cleared in the async worker's finally block, so at most one
     * action fetch is outstanding at a time.
     */
    private final AtomicBoolean pollingActions = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        saveDefaultConfig();
        warnIfVaultMissing();

        BuildInfo buildInfo = loadBuildInfo();
        // Only the selfhost edition lets config.yml choose the server; every other edition ignores
        // `api.base-url` and uses the build-time cloud URL.
        String baseUrl = buildInfo.selfhost()
                ? getConfig().getString("api.base-url", DEFAULT_SELFHOST_BASE_URL)
                : buildInfo.cloudBaseUrl();
        String endpoint = getConfig().getString("api.snapshot-endpoint", "/api/plugin/snapshot");
        String actionsEndpoint = getConfig().getString("api.actions-endpoint", "/api/plugin/actions");
        String token = getConfig().getString("api.token", "");
        // Seconds become ticks at 20 per second, with values below 1 clamped to 1 second: 5 gives
        // 100 ticks, and 0 or -3 give 20 ticks.
        long intervalTicks = Math.max(1L, getConfig().getLong("snapshot.interval-seconds", 5L)) * 20L;
        long actionIntervalTicks = Math.max(1L, getConfig().getLong("actions.interval-seconds", 1L)) * 20L;

        kickBlockRepository = new KickBlockRepository(getDataFolder(), getLogger());
        // The id must exist before the HTTP client is built, because the client takes it as a
        // constructor argument.
        String instanceId = kickBlockRepository.getOrCreateInstanceId();
        tpsMonitor = new TpsMonitor();
        tpsMonitor.start(this);
        snapshotService = new SnapshotService(this, kickBlockRepository, tpsMonitor);
        httpClient = new SnapshotHttpClient(baseUrl, endpoint, actionsEndpoint, token, instanceId, getLogger());
        actionExecutor = new PluginActionExecutor(this, kickBlockRepository, getLogger());
        getServer().getPluginManager().registerEvents(actionExecutor, this);
        registerCommands();

        // A delay of 0 runs the first snapshot and the first poll right away rather than after one
        // interval.
        snapshotTask = getServer().getScheduler().runTaskTimer(this, this::sendSnapshot, 0L, intervalTicks);
        actionTask = getServer().getScheduler().runTaskTimer(this, this::pollActions, 0L, actionIntervalTicks);
        getLogger().info("DataerMC " + buildInfo.edition() + " edition enabled. Snapshot interval: "
                + (intervalTicks / 20L) + " seconds. Actions interval: " + (actionIntervalTicks / 20L) + " seconds.");

        if (token == null || token.isBlank()) {
            getLogger().warning("api.token is empty. Create a server in the DataerMC dashboard and paste the plugin token into config.yml.");
        }
    }

    @Override
    public void onDisable() {
        // Each field is checked for null because `onEnable` may have stopped before assigning it.
        // The tasks are cancelled before the repository is closed, so no later scheduled run
        // reaches it.
        if (snapshotTask != null) {
            snapshotTask.cancel();
            snapshotTask = null;
        }

        if (actionTask != null) {
            actionTask.cancel();
            actionTask = null;
        }

        if (tpsMonitor != null) {
            tpsMonitor.stop();
            tpsMonitor = null;
        }

        if (kickBlockRepository != null) {
            kickBlockRepository.close();
            kickBlockRepository = null;
        }

        getLogger().info("DataerMC disabled.");
    }

    private void sendSnapshot() {
        // Collection runs on the main thread because `runTaskTimer` is synchronous; only the
        // finished snapshot is passed to the async HTTP post.
        ServerSnapshot snapshot = snapshotService.collect();
        getServer().getScheduler().runTaskAsynchronously(this, () -> httpClient.postSnapshot(snapshot));
    }

    private void pollActions() {
        // Skip this tick if the previous poll is still in flight
        if (!pollingActions.compareAndSet(false, true)) {
            return;
        }

        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                List<PluginAction> actions = httpClient.getActions();
                // An empty batch returns early, and the finally block still clears the flag.
                if (actions.isEmpty()) {
                    return;
                }

                // Execution is scheduled back onto the main thread, so the executor never runs on
                // the async worker.
                getServer().getScheduler().runTask(this, () -> actionExecutor.execute(actions));
            } finally {
                // Without this reset after an exception or an empty result, every later tick would
                // skip and polling would stop for good.
                pollingActions.set(false);
            }
        });
    }

    private void warnIfVaultMissing() {
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            return;
        }

        getLogger().severe("Vault plugin not found. Please install Vault if you want DataerMC to read economy or permission-group data.");
        getLogger().severe("DataerMC will continue sending basic server and player snapshots.");
    }

    private void registerCommands() {
        PluginCommand command = getCommand("dataermc");
        if (command == null) {
            getLogger().severe("Command /dataermc is missing from plugin.yml.");
            return;
        }

        SnapshotCommand snapshotCommand = new SnapshotCommand(snapshotService);
        command.setExecutor(snapshotCommand);
        command.setTabCompleter(snapshotCommand);
    }

    private BuildInfo loadBuildInfo() {
        Properties properties = new Properties();
        // `getResource` yields null when the file is not bundled; the properties then stay empty
        // and the defaults below apply, the same as after an `IOException`.
        try (InputStream inputStream = getResource("dataermc-build.properties")) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException exception) {
            getLogger().warning("Could not read DataerMC build metadata. Falling back to selfhost edition.");
        }

        // Trimmed and lower-cased, so " SelfHost " still selects the selfhost edition.
        String edition = properties.getProperty("edition", SELFHOST_EDITION).trim().toLowerCase();
        String cloudBaseUrl = properties.getProperty("cloudBaseUrl", DEFAULT_CLOUD_BASE_URL).trim();
        // A present but blank property falls back to the default rather than producing an empty
        // base URL.
        if (cloudBaseUrl.isBlank()) {
            cloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
        }
        return new BuildInfo(edition, cloudBaseUrl);
    }

    private record BuildInfo(String edition, String cloudBaseUrl) {
        private boolean selfhost() {
            // Any edition value other than exactly `selfhost` after normalisation is treated as a
            // cloud build.
            return SELFHOST_EDITION.equals(edition);
        }
    }
}
