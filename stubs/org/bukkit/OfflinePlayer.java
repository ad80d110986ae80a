// Stand-in for the Bukkit server API: a player by name, with the offline-mode UUID.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A class here, whereas Bukkit declares OfflinePlayer as an interface.
 */
public class OfflinePlayer {
    private final String name;
    private final UUID uuid;

    public OfflinePlayer(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isWhitelisted() {
        return Bukkit.server.whitelist.containsKey(uuid);
    }

    public void setWhitelisted(boolean value) {
        if (value) Bukkit.server.whitelist.put(uuid, this); else Bukkit.server.whitelist.remove(uuid);
    }
}
