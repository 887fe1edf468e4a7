// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bans kept in memory for the server's run; targets are matched ignoring case.
 */
public class BanList {
    public enum Type {
        NAME
    }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    /**
     * This returns nothing here; Bukkit returns the new entry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(Locale.ROOT), new BanEntry(target, reason, expires, source));
    }

    public void pardon(String target) {
        entries.remove(target.toLowerCase(Locale.ROOT));
    }

    public BanEntry getBanEntry(String target) {
        return entries.get(target.toLowerCase(Locale.ROOT));
    }

    public Set<BanEntry> getBanEntries() {
        return new LinkedHashSet<>(entries.values());
    }
}
