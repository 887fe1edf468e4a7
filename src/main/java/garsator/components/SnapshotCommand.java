/*
 * Handles the admin-only "snapshot" subcommand: on each call it collects a fresh ServerSnapshot
 * from SnapshotService and sends its server, system, player-count and TPS fields, then one line
 * per online player, to the sender as plain chat lines. Tab completion offers "snapshot" as the
 * only choice, and only to senders with the admin permission.
 */
package garsator.components;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import garsator.data.PlayerSnapshot;
import garsator.data.ServerSnapshot;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class SnapshotCommand implements CommandExecutor, TabCompleter {

    private static final String ADMIN_PERMISSION = "dataermc.admin";

    private final SnapshotService snapshotService;

    public SnapshotCommand(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the command's own usage text; these
        // messages report errors instead.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage("You do not have permission to use this command.");
            return true;
        }

        // Exactly one argument is accepted, compared ignoring case, so "/x snapshot extra" gets
        // the usage line.
        if (args.length != 1 || !"snapshot".equalsIgnoreCase(args[0])) {
            sender.sendMessage("Usage: /" + label + " snapshot");
            return true;
        }

        ServerSnapshot snapshot = snapshotService.collect();
        sendSnapshotSummary(sender, snapshot);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return Collections.emptyList();
        }
        // Suggests "snapshot" while the typed first argument is a prefix of it, including when it
        // is still empty.
        if (args.length == 1 && "snapshot".startsWith(args[0].toLowerCase())) {
            return List.of("snapshot");
        }
        return Collections.emptyList();
    }

    private void sendSnapshotSummary(CommandSender sender, ServerSnapshot snapshot) {
        sender.sendMessage("DataerMC Snapshot");
        sender.sendMessage("Server: " + snapshot.serverName());
        sender.sendMessage("Type: " + snapshot.serverType());
        sender.sendMessage("Version: " + snapshot.serverVersion());
        sender.sendMessage("Bukkit: " + snapshot.bukkitVersion());
        sender.sendMessage("CPU: " + snapshot.systemInfo().cpu());
        sender.sendMessage("GPU: " + snapshot.systemInfo().gpu());
        sender.sendMessage("Memory: " + snapshot.systemInfo().memory());
        sender.sendMessage("Players: " + snapshot.onlinePlayers() + "/" + snapshot.maxPlayers());
        sender.sendMessage("TPS: " + formatTps(snapshot.tps()));

        // With no players, the list becomes a single line and the method ends.
        if (snapshot.players().isEmpty()) {
            sender.sendMessage("Online players: none");
            return;
        }

        sender.sendMessage("Online players:");
        for (PlayerSnapshot player : snapshot.players()) {
            sender.sendMessage("- " + player.name()
                    + " | " + player.world()
                    + " | xyz " + format(player.x())
                    + ", " + format(player.y())
                    + ", " + format(player.z())
                    + " | HP " + format(player.health())
                    + " | Food " + player.foodLevel()
                    + " | " + player.gameMode()
                    + " | " + player.ping() + "ms");
        }
    }

    /**
     * Joins whatever TPS readings the snapshot holds with commas, for example {19.987, 20.0} gives
     * "19.99, 20.00". An empty array prints unknown.
     */
    private String formatTps(double[] tps) {
        if (tps.length == 0) {
            return "unknown";
        }

        StringBuilder output = new StringBuilder();
        for (int index = 0; index < tps.length; index++) {
            if (index > 0) {
                output.append(", ");
            }
            output.append(format(tps[index]));
        }
        return output.toString();
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot, whatever the server's default locale is.
     */
    private String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
