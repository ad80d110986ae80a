// Stand-in for the Bukkit server API: schedules itself on the stand-in server's ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) {
        return runTaskLater(plugin, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        // Unlike Bukkit, rescheduling never throws IllegalStateException.
        return Bukkit.getServer().schedule(this, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getServer().schedule(this, delay, period);
    }
}
