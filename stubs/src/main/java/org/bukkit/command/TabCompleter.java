// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
