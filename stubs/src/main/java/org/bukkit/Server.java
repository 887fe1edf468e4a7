// Stand-in for the Bukkit API's Server and for the server program that hosts plug-ins: not the real thing.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server rooted in one folder: it loads the plug-in jars of its plugins/ folder, runs console
 * lines (see handle) and prints everything it says to one output.
 */
public class Server {
    private final File directory;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final BanList nameBans = new BanList();
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<String, Long> firstPlayed = new HashMap<>();
    private final CommandSender console = new CommandSender(this, true);

    public Server(File directory, PrintStream out) {
        this.directory = directory.getAbsoluteFile();
        this.out = out;
    }

    /**
     * Loads every jar in plugins/ that holds a plugin.yml, in name order, then enables every
     * loaded plug-in.
     */
    public void start() {
        File pluginsFolder = getPluginsFolder();
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                pluginManager.loadPlugin(jar);
            } catch (RuntimeException exception) {
                print("[SEVERE] Could not load " + jar.getName() + ": " + exception.getMessage());
            }
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
    }

    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        scheduler.shutdown();
    }

    /**
     * Runs one console line: join NAME, as NAME LINE, tab LINE, stop, or a plug-in's command as
     * the console. Returns false once the server has stopped.
     */
    public boolean handle(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(rest.trim());
            case "as" -> {
                String[] parts = rest.split(" ", 2);
                Player player = getPlayerExact(parts[0]);
                if (player == null || parts.length < 2) {
                    print("Usage: as ONLINE_PLAYER LINE");
                } else {
                    runCommand(player, parts[1]);
                }
            }
            case "tab" -> {
                String[] parts = rest.split(" ", -1);
                PluginCommand command = findCommand(parts[0]);
                if (command != null) {
                    print(String.join(" ", command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
                }
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> runCommand(console, line.trim());
        }
        return true;
    }

    public void print(String text) {
        out.println(text);
    }

    public File getPluginsFolder() {
        return new File(directory, "plugins");
    }

    public Collection<Player> getOnlinePlayers() {
        return onlinePlayers.values();
    }

    public String getName() {
        return "Standin";
    }

    public String getVersion() {
        return "1.0 (stand-in)";
    }

    public String getBukkitVersion() {
        return "1.0-standin";
    }

    /**
     * Fixed at 20 here, whereas Bukkit reports the player limit configured for the server.
     */
    public int getMaxPlayers() {
        return 20;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * The type argument is ignored and the one name list always comes back, unlike Bukkit, which
     * keeps a separate list for each ban type.
     */
    public BanList getBanList(BanList.Type type) {
        return nameBans;
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.get(name.toLowerCase(Locale.ROOT));
    }

    private void join(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        BanEntry ban = nameBans.getBanEntry(name);
        if (ban != null) {
            print(name + " was refused: " + ban.getReason());
            return;
        }
        if (name.isEmpty() || onlinePlayers.containsKey(key)) {
            print("Usage: join NAME_NOT_ONLINE");
            return;
        }
        Player player = new Player(this, name, firstPlayed.getOrDefault(key, System.currentTimeMillis()), scheduler.currentTick());
        PlayerLoginEvent event = new PlayerLoginEvent(player);
        pluginManager.callEvent(event);
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " was refused: " + event.getKickMessage());
            return;
        }
        firstPlayed.putIfAbsent(key, player.getFirstPlayed());
        onlinePlayers.put(key, player);
        print(name + " joined the game");
    }

    private void runCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = findCommand(parts[0]);
        if (command == null) {
            print("Unknown command: " + parts[0]);
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            print("[SEVERE] Command " + line + " failed: " + exception);
        }
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = ((JavaPlugin) plugin).getCommand(label);
            if (plugin.isEnabled() && command != null) {
                return command;
            }
        }
        return null;
    }
}
