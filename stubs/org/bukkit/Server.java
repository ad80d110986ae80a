// Stand-in for the Bukkit server API: one in-memory server that loads the plug-in from plugin.yml
// and runs its events, commands and scheduled tasks in ticks; every line it prints is kept in out.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Server {
    public final List<String> out = new ArrayList<>();
    public final Set<String> ops = new HashSet<>();
    public final List<Player> online = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { print(message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    final Map<UUID, OfflinePlayer> whitelist = new LinkedHashMap<>();
    private final BanList bans = new BanList();
    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final File folder;
    private long ticks;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public JavaPlugin load() throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        description.getCommands().forEach((name, values) -> commands.put(name, new PluginCommand((String) values.get("usage"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name) {
        Player player = new Player(name);
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, ticks + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        ticks++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.next > ticks) continue;
            task.runnable.run();
            if (task.period > 0) task.next += task.period; else task.cancelled = true;
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public World getWorld(String name) {
        // Only the name world resolves; Bukkit returns any loaded world by its name.
        return "world".equals(name) ? world : null;
    }

    public BanList getBanList(BanList.Type type) {
        // The type is ignored and one name list is always returned; Bukkit keeps separate lists
        // per type.
        return bans;
    }

    public Player getPlayer(String name) {
        // Only a whole name matches, ignoring case, while Bukkit's getPlayer also falls back to an
        // online player whose name starts with it.
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return new OfflinePlayer(name);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online);
    }

    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return new LinkedHashSet<>(whitelist.values());
    }

    private static class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;
        boolean cancelled;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
