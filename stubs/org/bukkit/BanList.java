// Stand-in for the Bukkit server API: the name ban list; a new ban for a banned name replaces the old one.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BanList {
    public enum Type { NAME }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    public BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry entry = new BanEntry(target, reason, source);
        // Drops expires here; Bukkit's entry keeps it.
        entries.put(target.toLowerCase(), entry);
        return entry;
    }

    public Set<BanEntry> getBanEntries() {
        return new LinkedHashSet<>(entries.values());
    }
}
