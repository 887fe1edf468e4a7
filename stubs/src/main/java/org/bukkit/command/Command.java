// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit.command;

/**
 * Empty, unlike Bukkit's abstract Command.
 */
public class Command {
}
