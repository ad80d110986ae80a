/*
 * Lets a player submit a token to leave the plugin's shared pending-player map. Console senders, a
 * missing argument, players not in the map and tokens of the wrong shape are each answered with a
 * language message before the plugin's verifyToken is reached. A verified token cancels and
 * removes the player's map entry, whitelists them and notifies admins.
 */
package com.example;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TokenCommand implements CommandExecutor, TabCompleter {
    private final NoEntrance plugin;
    private final LanguageManager lang;

    public TokenCommand(NoEntrance plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(lang.get("prefix") + lang.get("token-console-only"));
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 1) {
            player.sendMessage(lang.get("prefix") + lang.get("token-usage-self"));
            return true;
        }
        UUID uuid = player.getUniqueId();
        // Membership is checked before token format, so a player who is not pending gets the
        // not-pending message even for a malformed token.
        if (!plugin.getPendingPlayers().containsKey(uuid)) {
            player.sendMessage(lang.get("prefix") + lang.get("token-not-pending"));
            return true;
        }
        String token = args[0];
        // The pattern needs "tk-" followed by exactly ten ASCII letters or digits: "tk-Ab3dE5gH9k"
        // passes, while "tk-abc" fails.
        if (!token.matches("^tk-[a-zA-Z0-9]{10}$")) {
            player.sendMessage(lang.get("prefix") + lang.get("token-format-error"));
            return true;
        }
        if (plugin.verifyToken(token)) {
            // The entry is cancelled before it is removed, because get would return null once the
            // key is gone.
            plugin.getPendingPlayers().get(uuid).cancel();
            plugin.getPendingPlayers().remove(uuid);
            player.setWhitelisted(true);
            player.sendMessage(lang.get("prefix") + lang.get("token-verify-success"));
            plugin.notifyAdminsTokenVerified(player.getName());
        } else {
            player.sendMessage(lang.get("prefix") + lang.get("token-invalid"));
        }
        // Every branch returns true, so Bukkit never echoes the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // 返回 null 时使用默认的玩家名补全
        return null;
    }
}
