// Stand-in for the Bukkit server API: one entry of the ban list.
package org.bukkit;

public class BanEntry {
    private final String target;
    private final String reason;
    private final String source;

    BanEntry(String target, String reason, String source) {
        this.target = target;
        this.reason = reason;
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    public String getSource() {
        return source;
    }
}
