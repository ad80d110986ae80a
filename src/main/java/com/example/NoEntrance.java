/*
 * Holds non-whitelisted joiners until an admin decides, and keeps single-use token codes. Each
 * such joiner gets a configured game mode and location, is announced to the console and to admins,
 * and gets a delayed task that bans or whitelists them when the timeout runs out. The
 * pendingPlayers map links each waiting player's UUID to that task, so an admin's allow or ban
 * through NoeCommand can remove and cancel it first. Token codes map to expiry times and are
 * pruned both by a repeating task and on each insert.
 */
package com.example;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class NoEntrance extends JavaPlugin implements Listener {

    /**
     * Waiting players keyed by UUID to their timeout task; NoeCommand removes an entry and cancels
     * its task, and the timeout task only acts while the entry is still present.
     */
    private final Map<UUID, BukkitTask> pendingPlayers = new ConcurrentHashMap<>();
    /**
     * Token code to expiry time in epoch milliseconds; a code counts as valid until the current
     * time passes that value.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private LanguageManager languageManager;

    public Map<UUID, BukkitTask> getPendingPlayers() {
        return pendingPlayers;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists, and reloadConfig
        // then reads the file from disk. The language manager is created before the listener and
        // commands are registered because both use it.
        saveDefaultConfig();
        reloadConfig();
        
        this.languageManager = new LanguageManager(this);
        
        getServer().getPluginManager().registerEvents(this, this);
        
        NoeCommand noeCmd = new NoeCommand(this, languageManager);
        getCommand("noe").setExecutor(noeCmd);
        getCommand("noe").setTabCompleter(noeCmd);
        
        TokenCommand tokenCmd = new TokenCommand(this, languageManager);
        getCommand("token").setExecutor(tokenCmd);
        getCommand("token").setTabCompleter(tokenCmd);

        // The cleanup interval is computed once from token-expiry here, so a later config reload
        // does not reschedule it.
        startTokenCleanupTask();

        getLogger().info("NoEntrance v" + getDescription().getVersion() + " Loaded. Language: " 
                + getConfig().getString("language", "CN") 
                + "。Change the plugin settings:/plugin/NoEntrance/config.yml");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Whitelisted players skip everything below, including the game mode change and teleport.
        if (player.isWhitelisted()) return;

        // The game mode and teleport apply even when timeout is zero or negative; such a player is
        // only moved, with no reminder, announcement or pending entry.
        applySecurityMeasures(player);

        int timeout = getConfig().getInt("timeout", 10);
        if (timeout <= 0) return;

        player.sendMessage(languageManager.get("prefix") + languageManager.get("player-join-reminder"));
        player.sendMessage(languageManager.get("prefix") + languageManager.get("player-join-token-hint"));

        String name = player.getName();
        getLogger().info("=======================================================");
        getLogger().info(languageManager.get("console-log-request").replace("%player%", name));
        getLogger().info(languageManager.get("console-log-allow").replace("%player%", name));
        getLogger().info(languageManager.get("console-log-deny").replace("%player%", name));
        getLogger().info(languageManager.get("token-hint-console"));
        getLogger().info("=======================================================");
        
        if (getConfig().getBoolean("notify-ops", true)) {
            sendClickableMessageToOps(player.getName());
        }

        UUID uuid = player.getUniqueId();
        // The timeout is in seconds and is turned into ticks at 20 per second, so 10 gives 200
        // ticks. The map check inside run means a player already handled by an admin gets no
        // timeout action, even if the task was not cancelled in time.
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                if (pendingPlayers.containsKey(uuid)) {
                    handleTimeout(player);
                    pendingPlayers.remove(uuid);
                }
            }
        }.runTaskLater(this, timeout * 20L);

        // The entry is stored after scheduling; the delay here is at least 20 ticks, so it is in
        // place before the task can run.
        pendingPlayers.put(uuid, task);
    }

    private void applySecurityMeasures(Player player) {
        // Uppercasing lets "survival" match SURVIVAL; any unknown name falls back to ADVENTURE.
        String modeStr = getConfig().getString("security.game-mode", "ADVENTURE").toUpperCase();
        try {
            GameMode mode = GameMode.valueOf(modeStr);
            player.setGameMode(mode);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid game-mode in config: " + modeStr + ". Falling back to ADVENTURE.");
            player.setGameMode(GameMode.ADVENTURE);
        }

        if (getConfig().getBoolean("security.teleport-enabled", true)) {
            String worldName = getConfig().getString("security.location.world", "world");
            World world = Bukkit.getWorld(worldName);
            // If the named world is not loaded, the teleport is skipped; any coordinate missing
            // from the config reads as 0.
            if (world != null) {
                Location loc = new Location(world,
                        getConfig().getDouble("security.location.x"),
                        getConfig().getDouble("security.location.y"),
                        getConfig().getDouble("security.location.z"),
                        (float) getConfig().getDouble("security.location.yaw"),
                        (float) getConfig().getDouble("security.location.pitch"));
                player.teleport(loc);
            }
        }
    }

    private void sendClickableMessageToOps(String playerName) {
        TextComponent separator = new TextComponent("§8================================================");
        String verifyMsg = languageManager.get("verify-request").replace("%player%", playerName);
        TextComponent infoLine = new TextComponent(languageManager.get("prefix") + verifyMsg);
        TextComponent actionHint = new TextComponent(languageManager.get("action-hint"));

        TextComponent yesBtn = new TextComponent(languageManager.get("btn-allow"));
        // The buttons run /noe <name> allow and /noe <name> ban as the clicking admin, which
        // NoeCommand handles in its player-action branch.
        yesBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + playerName + " allow"));
        yesBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(languageManager.get("btn-allow-hover"))));

        TextComponent space = new TextComponent("   §8|   ");

        TextComponent noBtn = new TextComponent(languageManager.get("btn-deny"));
        noBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + playerName + " ban"));
        noBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(languageManager.get("btn-deny-hover"))));

        TextComponent buttonLine = new TextComponent("  ");
        buttonLine.addExtra(yesBtn);
        buttonLine.addExtra(space);
        buttonLine.addExtra(noBtn);

        // With notify-whitelist enabled, only admins whose exact, case-sensitive name is in the
        // list get the message.
        boolean useWhitelist = getConfig().getBoolean("notify-whitelist.enabled", false);
        List<String> whitelistPlayers = getConfig().getStringList("notify-whitelist.players");

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("noentrance.admin")) {
                if (useWhitelist && !whitelistPlayers.contains(p.getName())) {
                    continue;
                }
                p.spigot().sendMessage(separator);
                p.spigot().sendMessage(infoLine);
                p.spigot().sendMessage(actionHint);
                p.spigot().sendMessage(buttonLine);
                p.spigot().sendMessage(separator);
            }
        }
    }

    private void handleTimeout(Player player) {
        // Any action other than BAN or WHITELIST leaves the player online and unwhitelisted, with
        // nothing logged.
        String action = getConfig().getString("timeout-action", "BAN").toUpperCase();
        if ("BAN".equals(action)) {
            banPlayer(player.getName(), languageManager.get("prefix") + languageManager.get("verify-timeout-ban"));
        } else if ("WHITELIST".equals(action)) {
            player.setWhitelisted(true);
            getLogger().info(languageManager.get("prefix") + languageManager.get("verify-timeout-white").replace("%player%", player.getName()));
        }
    }

    public void banPlayer(String playerName, String reason) {
        // Adds a name ban with null expiry, which is permanent, sourced as "Console". The kick is
        // put off to the next tick with runTask, after the ban entry already exists.
        Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, reason, null, "Console");
        Player onlinePlayer = Bukkit.getPlayer(playerName);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    onlinePlayer.kickPlayer(reason);
                }
            }.runTask(this);
        }
    }

    private void startTokenCleanupTask() {
        int tokenExpiry = getConfig().getInt("token-expiry", 30);
        // Runs at half the token lifetime: token-expiry 30 gives 15 minutes, which is 18000 ticks.
        // Values below 2 give 0, which is raised to 1 minute (1200 ticks). The first run waits one
        // full interval.
        long intervalMinutes = Math.max(1, tokenExpiry / 2);
        long intervalTicks = intervalMinutes * 60L * 20L;

        new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredTokens();
            }
        }.runTaskTimer(this, intervalTicks, intervalTicks);
    }

    /**
     * Returns -1 when the code is still live. Otherwise it stores the code with a fresh expiry and
     * returns the minutes; 30 minutes stores now plus 1,800,000 ms. Cleanup runs first, so an
     * expired code can be issued again.
     */
    public int addToken(String code) {
        cleanupExpiredTokens();
        Long existing = tokens.get(code);
        if (existing != null && existing > System.currentTimeMillis()) return -1;

        int expiryMinutes = getConfig().getInt("token-expiry", 30);
        long expiryTime = System.currentTimeMillis() + (expiryMinutes * 60L * 1000L);
        tokens.put(code, expiryTime);
        return expiryMinutes;
    }

    /**
     * Tokens are single use: a matching unexpired code is removed on success, so a second call
     * with it returns false. Expired codes are removed too. A code is still accepted at its exact
     * expiry millisecond.
     */
    public boolean verifyToken(String code) {
        Long expiryTime = tokens.get(code);
        if (expiryTime == null) return false;
        
        if (System.currentTimeMillis() > expiryTime) {
            tokens.remove(code);
            return false;
        }

        tokens.remove(code);
        return true;
    }

    private void cleanupExpiredTokens() {
        long now = System.currentTimeMillis();
        // An entry whose expiry equals now is kept, which matches verifyToken's strict comparison.
        tokens.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    /**
     * Unlike the join notice, this reaches every op or noentrance.admin holder regardless of
     * notify-whitelist, and the same text goes to the server log.
     */
    public void notifyAdminsTokenVerified(String playerName) {
        String msg = languageManager.get("prefix") + languageManager.get("token-verify-notify").replace("%player%", playerName);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("noentrance.admin")) {
                p.sendMessage(msg);
            }
        }

        getLogger().info(msg);
    }
}
