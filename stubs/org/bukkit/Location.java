// Stand-in for the Bukkit server API: keeps the world and height that the tests read.
package org.bukkit;

public class Location {
    private final World world;
    private final double y;

    /**
     * Only world and y are kept here; Bukkit keeps x, z, yaw and pitch too.
     */
    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.y = y;
    }

    public World getWorld() {
        return world;
    }

    public double getY() {
        return y;
    }
}
