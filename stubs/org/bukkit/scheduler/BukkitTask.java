// Stand-in for the Bukkit server API.
package org.bukkit.scheduler;

/**
 * Bukkit's task also reports id and owner.
 */
public interface BukkitTask {
    void cancel();
}
