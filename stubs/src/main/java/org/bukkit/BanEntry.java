// Stand-in for the Bukkit API, written for this project's stand-in server: not the real thing.
package org.bukkit;

import java.util.Date;

/**
 * Unlike Bukkit's, these entries cannot be changed.
 */
public class BanEntry {
    private final String target;
    private final String reason;
    private final Date expiration;
    private final String source;

    public BanEntry(String target, String reason, Date expiration, String source) {
        this.target = target;
        this.reason = reason;
        this.expiration = expiration;
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    public Date getExpiration() {
        return expiration;
    }

    public String getSource() {
        return source;
    }
}
