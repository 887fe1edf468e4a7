// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.command;

import org.bukkit.Server;

/**
 * The console, which holds every permission, or a player, who holds none; messages go to the
 * server's output.
 */
public class CommandSender {
    protected final Server server;
    private final boolean console;

    public CommandSender(Server server, boolean console) {
        this.server = server;
        this.console = console;
    }

    /**
     * The argument is ignored, unlike Bukkit's per-permission check.
     */
    public boolean hasPermission(String permission) {
        return console;
    }

    public void sendMessage(String message) {
        server.print(message);
    }
}
