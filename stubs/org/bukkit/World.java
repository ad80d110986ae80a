// Stand-in for the Bukkit server API: the server's one world.
package org.bukkit;

public class World {
}
