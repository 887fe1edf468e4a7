/*
 * Runs the plug-in end to end inside the test JVM. Each test starts a Server rooted in a JUnit
 * temporary folder and loads the plug-in from the compiled classes, usually beside a Backend on a
 * loopback port whose token is "secret". The tests advance the scheduler by calling tick or
 * tickUntil. All effects are read back as text from two in-memory buffers: what the servers print
 * and what the backend prints. Actions are fed to the plug-in by queuing JSON objects on the
 * backend, and their results are read from the snapshots the backend prints. After each test,
 * every server started and the backend are stopped.
 */
package garsator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.bukkit.BanList;
import org.bukkit.Server;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Backend;

/**
 * Runs the plug-in as the stand-in server loads it, beside the backend stand-in, ticking by hand.
 */
class DataerMCTest {
    /**
     * The plug-in is loaded straight from the build output, so the main classes and plugin.yml
     * must be built before these tests run.
     */
    private static final File PLUGIN_CLASSES = new File("target/classes");

    @TempDir
    File folder;
    /**
     * This buffer and the backend's keep growing for the whole test, and every server started
     * writes into this one. Assertions and count therefore see the output of earlier servers in
     * the same test too.
     */
    private final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
    private final ByteArrayOutputStream backendOutput = new ByteArrayOutputStream();
    /**
     * Each started server is kept here so that stopAll still stops it when an assertion fails
     * partway through a test.
     */
    private final List<Server> servers = new ArrayList<>();
    private Backend backend;

    @AfterEach
    void stopAll() {
        // Servers already stopped in the test body are stopped again here, which runs
        // disablePlugin on their plug-ins once more.
        servers.forEach(Server::stop);
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    void enableWritesConfigMigratesInstanceIdAndDisableStopsTasks() throws Exception {
        // This is the same data folder that start derives for the name "server":
        // folder/server/plugins/DataerMC.
        File dataFolder = new File(folder, "server/plugins/DataerMC");
        dataFolder.mkdirs();
        // A leftover instance.id file with the id inst_legacy. After enabling, the file must be
        // gone, and the restarted server's snapshots must still carry this id.
        Files.writeString(new File(dataFolder, "instance.id").toPath(), "inst_legacy\n");
        // The null url and token mean start writes no config.yml, so the plug-in runs on its own
        // defaults: a 5 s snapshot interval, a 1 s actions interval and an empty token.
        Server server = start("server", PLUGIN_CLASSES, null, null);
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(new File(dataFolder, "kick-blocks.mv.db").isFile());
        assertFalse(new File(dataFolder, "instance.id").exists());
        assertTrue(serverOutput().contains("DataerMC selfhost edition enabled. Snapshot interval: 5 seconds. Actions interval: 1 seconds."));
        assertTrue(serverOutput().contains("Vault plugin not found."));
        assertTrue(serverOutput().contains("api.token is empty."));
        server.stop();
        assertTrue(serverOutput().contains("DataerMC disabled."));

        // The server reuses the name "server", and so the data folder; startWithBackend only
        // rewrites config.yml.
        Server restarted = startWithBackend();
        tickUntil(restarted, () -> backendOutput().contains("snapshot from inst_legacy"));
        restarted.getPluginManager().disablePlugin(restarted.getPluginManager().getPlugin("DataerMC"));
        // The post count is taken after the disable, then more ticks and a 300 ms sleep follow. An
        // unchanged count shows that nothing posts a snapshot once the plug-in is disabled.
        int posts = count(backendOutput(), "snapshot from");
        tick(restarted, 250);
        Thread.sleep(300);
        assertEquals(posts, count(backendOutput(), "snapshot from"));
    }

    @Test
    void snapshotReportsPlayersPluginsBansKickBlocksAndHardware() throws Exception {
        // Server.start scans only plugins/, so this jar is never loaded, yet the snapshot must
        // list it with enabled false and restartDisabled true.
        writePluginJar(new File(folder, "server/plugins-disabled/Other.jar"), "Other");
        Server server = startWithBackend();
        server.handle("join Alex");
        server.getBanList(BanList.Type.NAME).addBan("Bo", "Griefing", null, "console");
        // Cy is never online, but the kick still has to show up as a kick entry in the snapshot,
        // with the name lowercased to "cy".
        backend.queue("{\"playerName\":\"Cy\",\"action\":\"kick\",\"kickTime\":\"1h\",\"reason\":\"Spam\"}");
        tickUntil(server, () -> backendOutput().contains("\"playerName\":\"cy\",\"type\":\"kick\",\"reason\":\"Spam\""));

        String snapshot = backendOutput().lines().filter(line -> line.contains("\"type\":\"kick\"")).findFirst().orElseThrow();
        assertTrue(snapshot.contains("{\"name\":\"Alex\",\"uuid\":\""));
        // writePluginJar sets version 3.1 and no description or authors, which the snapshot writes
        // as null and "".
        assertTrue(snapshot.contains("{\"name\":\"Other\",\"version\":\"3.1\",\"description\":null,\"authors\":\"\",\"enabled\":false,\"restartDisabled\":true}"));
        assertTrue(snapshot.contains("{\"playerName\":\"Bo\",\"type\":\"ban\",\"reason\":\"Griefing\",\"expiresAt\":null,\"source\":\"console\"}"));
        // The CPU text comes from the config.yml that start writes; the GPU is not configured
        // there and is reported as "Unknown".
        assertTrue(snapshot.contains("\"cpu\":\"Test CPU\",\"gpu\":\"Unknown\""));
    }

    @Test
    void snapshotWarnsOnceWithoutTokenOrBackendAndOnABoundToken() throws Exception {
        startBackend();
        // An empty token over 250 ticks must give exactly one warning and no post reaching the
        // backend.
        Server noToken = start("no-token", PLUGIN_CLASSES, backendUrl(), "");
        tick(noToken, 250);
        noToken.stop();
        assertEquals(1, count(serverOutput(), "skipped because api.token is empty"));
        assertFalse(backendOutput().contains("snapshot from"));

        // The port is kept so that a new Backend can come back on the same address. Until then
        // every post fails, yet only one "cannot reach" line may appear.
        int port = backend.port();
        backend.stop();
        Server server = start("server", PLUGIN_CLASSES, backendUrl(), "secret");
        tickUntil(server, () -> serverOutput().contains("Snapshot POST cannot reach backend"));
        tick(server, 250);
        assertEquals(1, count(serverOutput(), "Snapshot POST cannot reach backend"));
        backend = new Backend(port, "secret", new PrintStream(backendOutput, true, StandardCharsets.UTF_8));
        tickUntil(server, () -> serverOutput().contains("Snapshot POST backend connection restored"));

        // A second server with the same token must be refused as bound to another server, while
        // the first keeps posting.
        Server other = start("other", PLUGIN_CLASSES, backendUrl(), "secret");
        tickUntil(other, () -> serverOutput().contains("Snapshot POST rejected because api.token is already bound to another Minecraft server."));
    }

    @Test
    void cloudEditionPostsToItsBakedUrlWhateverConfigSays() throws Exception {
        startBackend();
        // The cloud plug-in folder holds only a copy of plugin.yml and a build properties file
        // with edition=cloud and cloudBaseUrl set to the live backend.
        Path cloudPlugin = folder.toPath().resolve("cloud-plugin");
        Files.createDirectories(cloudPlugin);
        Files.copy(new File(PLUGIN_CLASSES, "plugin.yml").toPath(), cloudPlugin.resolve("plugin.yml"));
        Files.writeString(cloudPlugin.resolve("dataermc-build.properties"), "edition=cloud\ncloudBaseUrl=" + backendUrl() + "\n");
        // The config points at port 1, where nothing serves, so a snapshot reaching the backend
        // shows the baked cloudBaseUrl is used instead.
        Server server = start("server", cloudPlugin.toFile(), "http://localhost:1", "secret");
        tickUntil(server, () -> backendOutput().contains("snapshot from"));
        assertTrue(serverOutput().contains("DataerMC cloud edition enabled."));
    }

    @Test
    void moderationActionsBlockLoginUntilUnkickAndChangeBans() throws Exception {
        Server server = startWithBackend();
        server.handle("join Alex");
        // Three actions in one batch: a 10-minute kick, the unknown action "dance", and a ban of
        // Bo.
        backend.queue("{\"playerName\":\"Alex\",\"action\":\"kick\",\"kickTime\":\"10m\",\"reason\":\"AFK\"}");
        backend.queue("{\"playerName\":\"Alex\",\"action\":\"dance\"}");
        backend.queue("{\"playerName\":\"Bo\",\"action\":\"ban\",\"reason\":\"Griefing\"}");
        // The wait is on the ban, queued last; the output of the two earlier actions is only
        // checked after it lands.
        tickUntil(server, () -> server.getBanList(BanList.Type.NAME).getBanEntry("Bo") != null);
        assertTrue(serverOutput().contains("Alex was kicked: AFK"));
        assertTrue(serverOutput().contains("Unsupported plugin action: dance"));
        server.handle("join Alex");
        // Alex is not in the ban list, so this refusal comes from the plug-in answering the
        // PlayerLoginEvent with the reason and a rejoin time.
        assertTrue(serverOutput().contains("Alex was refused: AFK\nYou can rejoin after: "));

        // The lowercase name must still lift Alex's block, so kick blocks match names without
        // regard to case.
        backend.queue("{\"playerName\":\"alex\",\"action\":\"unkick\"}");
        backend.queue("{\"playerName\":\"Bo\",\"action\":\"unban\"}");
        tickUntil(server, () -> server.getBanList(BanList.Type.NAME).getBanEntry("Bo") == null);
        server.handle("join Alex");
        server.handle("join Bo");
        assertNotNull(server.getPlayerExact("Alex"));
        assertNotNull(server.getPlayerExact("Bo"));
    }

    @Test
    void kickTimeUnitsSetTheBlockAndExpiredOrBadOnesLetPlayersIn() throws Exception {
        // A bare number counts as seconds: "90" gives 90 s.
        Map<String, Duration> kickTimes = Map.of("90", Duration.ofSeconds(90), "30s", Duration.ofSeconds(30),
                "10m", Duration.ofMinutes(10), "2h", Duration.ofHours(2), "1d", Duration.ofDays(1));
        Server server = startWithBackend();
        // Bad is online, so the kick with the unparsable kickTime "soon" still removes him, with
        // the default reason and no block, and he can rejoin at once.
        server.handle("join Bad");
        kickTimes.keySet().forEach(kickTime -> backend.queue("{\"playerName\":\"p" + kickTime + "\",\"action\":\"kick\",\"kickTime\":\"" + kickTime + "\"}"));
        backend.queue("{\"playerName\":\"Bad\",\"action\":\"kick\",\"kickTime\":\"soon\"}");
        // Taken after queuing, so each expiry must fall 0 to 10 s after queued plus its duration.
        // For example, "2h" queued at 12:00:00 must expire between 14:00:00 and 14:00:10.
        Instant queued = Instant.now();
        // The wait ends when the latest snapshot holds five kick entries, one per unit; Bad's
        // invalid kick adds none.
        tickUntil(server, () -> count(lastSnapshot(), "\"type\":\"kick\"") == kickTimes.size());

        // Group 1 is the key after the "p" prefix (for example "30s" from "p30s"), and group 2 is
        // expiresAt. The reason must be non-empty even though these kicks sent none.
        List<MatchResult> entries = Pattern.compile("\"playerName\":\"p(\\w+)\",\"type\":\"kick\",\"reason\":\"[^\"]+\",\"expiresAt\":\"([^\"]+)\"")
                .matcher(lastSnapshot()).results().toList();
        assertEquals(kickTimes.size(), entries.size());
        for (MatchResult entry : entries) {
            Duration lead = Duration.between(queued.plus(kickTimes.get(entry.group(1))), Instant.parse(entry.group(2)));
            assertTrue(!lead.isNegative() && lead.getSeconds() < 10, entry.group());
        }
        assertTrue(serverOutput().contains("Bad was kicked: Kicked by server operator."));
        assertTrue(serverOutput().contains("Invalid kickTime value: soon"));
        server.handle("join Bad");
        assertNotNull(server.getPlayerExact("Bad"));

        // No tick while the block runs out, so no snapshot purges it before the login.
        backend.queue("{\"playerName\":\"Brief\",\"action\":\"kick\",\"kickTime\":\"1s\"}");
        // Brief is offline, so the kick only records a one-second block and logs that the player
        // cannot be kicked.
        tickUntil(server, () -> serverOutput().contains("Cannot kick offline or unknown player: Brief"));
        // 1.1 s is just past the 1 s block.
        Thread.sleep(1100L);
        server.handle("join Brief");
        assertNotNull(server.getPlayerExact("Brief"));
    }

    @Test
    void pluginActionsManageASecondPluginButNotDataerMC() throws Exception {
        File plugins = new File(folder, "server/plugins");
        // Demo.jar goes into plugins/, so start loads and enables it next to DataerMC.
        writePluginJar(new File(plugins, "Demo.jar"), "Demo");
        Server server = startWithBackend();
        PluginManager manager = server.getPluginManager();
        backend.queue("{\"playerName\":\"Demo\",\"action\":\"disable_plugin\"}");
        // The lowercase "dataermc" must still be recognised as the plug-in itself and refused.
        backend.queue("{\"playerName\":\"dataermc\",\"action\":\"disable_plugin\"}");
        tickUntil(server, () -> !manager.getPlugin("Demo").isEnabled() && serverOutput().contains("Refusing to manage DataerMC itself"));
        assertTrue(manager.getPlugin("DataerMC").isEnabled());

        backend.queue("{\"playerName\":\"Demo\",\"action\":\"enable_plugin\"}");
        tickUntil(server, () -> manager.getPlugin("Demo").isEnabled());
        // disable_plugin_on_restart must both disable Demo now and move its jar into
        // plugins-disabled; enable_plugin_on_restart must move it back and enable it.
        backend.queue("{\"playerName\":\"Demo\",\"action\":\"disable_plugin_on_restart\"}");
        tickUntil(server, () -> !manager.getPlugin("Demo").isEnabled());
        assertTrue(new File(folder, "server/plugins-disabled/Demo.jar").isFile());
        backend.queue("{\"playerName\":\"Demo\",\"action\":\"enable_plugin_on_restart\"}");
        tickUntil(server, () -> manager.getPlugin("Demo").isEnabled());
        assertTrue(new File(plugins, "Demo.jar").isFile());
    }

    @Test
    void snapshotCommandAnswersAdminsOthersAndWrongArguments() {
        // There is no backend and no config.yml here; the command reads only the local server.
        Server server = start("server", PLUGIN_CLASSES, null, null);
        server.handle("join Alex");
        server.handle("dataermc snapshot");
        assertTrue(serverOutput().contains("Players: 1/20"));
        // The line format is name | world | xyz to two decimals | HP | Food | game mode | ping.
        assertTrue(serverOutput().contains("- Alex | world | xyz 0.50, 64.00, 0.50 | HP 20.00 | Food 20 | SURVIVAL | 0ms"));
        server.handle("dataermc snapshot extra");
        assertTrue(serverOutput().contains("Usage: /dataermc snapshot"));
        // A player sender holds no permissions on this Server, so Alex is refused.
        server.handle("as Alex dataermc snapshot");
        assertTrue(serverOutput().contains("[Alex] You do not have permission to use this command."));
        server.handle("tab dataermc s");
        // Completing "s" must give just "snapshot", which is the last line printed.
        assertTrue(serverOutput().endsWith("snapshot" + System.lineSeparator()));
    }

    private Server startWithBackend() throws IOException {
        startBackend();
        return start("server", PLUGIN_CLASSES, backendUrl(), "secret");
    }

    private void startBackend() throws IOException {
        // Port 0 is passed, and the real port is read back through port() in backendUrl.
        backend = new Backend(0, "secret", new PrintStream(backendOutput, true, StandardCharsets.UTF_8));
    }

    private String backendUrl() {
        return "http://127.0.0.1:" + backend.port();
    }

    /**
     * Starts a server in folder/name with the plug-in loaded from pluginFiles; a non-null baseUrl
     * writes its config.yml first.
     */
    private Server start(String name, File pluginFiles, String baseUrl, String token) {
        // This data folder is the plug-in's, under plugins/ of the server root folder/name.
        File dataFolder = new File(folder, name + "/plugins/DataerMC");
        if (baseUrl != null) {
            dataFolder.mkdirs();
            try {
                // A blank actions endpoint means the default actions path.
                Files.writeString(new File(dataFolder, "config.yml").toPath(), "api:\n  base-url: \"" + baseUrl + "\"\n  actions-endpoint: \"\"\n  token: \"" + token
                        + "\"\nserver:\n  hardware:\n    cpu: \"Test CPU\"\n");
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
        Server server = new Server(new File(folder, name), new PrintStream(serverOutput, true, StandardCharsets.UTF_8));
        servers.add(server);
        // The given folder is loaded first; start then adds any jars in plugins/ and enables every
        // loaded plug-in.
        server.getPluginManager().loadPlugin(pluginFiles);
        server.start();
        return server;
    }

    private void tickUntil(Server server, BooleanSupplier condition) throws InterruptedException {
        // A 20 s wall-clock deadline; on timeout the failure message holds the whole server
        // output.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "Timed out. Server output:\n" + serverOutput());
            server.getScheduler().tick();
            // Unlike tick, which fires its ticks back to back, each round here also waits 5 ms
            // before checking the condition again.
            Thread.sleep(5L);
        }
    }

    private static void tick(Server server, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.getScheduler().tick();
        }
    }

    private String serverOutput() {
        return serverOutput.toString(StandardCharsets.UTF_8);
    }

    private String backendOutput() {
        return backendOutput.toString(StandardCharsets.UTF_8);
    }

    private String lastSnapshot() {
        // The last backend line starting with "{" counts as the latest snapshot; with none, the
        // result is "".
        return backendOutput().lines().filter(line -> line.startsWith("{")).reduce((first, last) -> last).orElse("");
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so occurrences equal pieces minus one. For
        // example, "a,b," split on "," gives 3 pieces, which means 2 occurrences. Matches do not
        // overlap.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Writes a plug-in jar whose main class, compiled here, comes from that jar alone.
     */
    private static void writePluginJar(File jar, String name) throws Exception {
        Path sources = Files.createTempDirectory("plugin");
        Path source = Files.writeString(sources.resolve(name + ".java"), "public class " + name + " extends org.bukkit.plugin.java.JavaPlugin {}");
        // The class is compiled against whatever jar or folder holds JavaPlugin on the test
        // classpath. Exit code 0 means it compiled.
        String api = new File(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", sources.toString(), source.toString()));
        jar.getParentFile().mkdirs();
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jar))) {
            output.putNextEntry(new JarEntry("plugin.yml"));
            // The name is used both as the plug-in name and as the main class, which sits in the
            // default package at the jar root.
            output.write(("name: " + name + "\nmain: " + name + "\nversion: 3.1\n").getBytes(StandardCharsets.UTF_8));
            output.putNextEntry(new JarEntry(name + ".class"));
            output.write(Files.readAllBytes(sources.resolve(name + ".class")));
        }
    }
}
