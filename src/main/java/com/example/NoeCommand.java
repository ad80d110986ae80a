/*
 * Handles /noe for holders of noentrance.admin. It registers token codes, settles players still
 * waiting from their join, kick-bans named players, reloads the config, and lists banned,
 * whitelisted and online players. Arguments are matched in a fixed order: token first, then
 * "<player> <action>", then subcommands by the first argument. Player senders get chat lists whose
 * clickable buttons run further /noe or /pardon commands, plus a nav bar linking the three lists.
 * Console senders get plain-text lists naming the vanilla commands to type. Tab completion offers
 * subcommands, online player names and actions.
 */
package com.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class NoeCommand implements CommandExecutor, TabCompleter {

    private final NoEntrance plugin;
    private final LanguageManager lang;
    /**
     * Used only for tab completion; onCommand matches "token" and "reload" itself before splitting
     * on sender type.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("blacklist", "whitelist", "players", "token", "reload");
    /**
     * Second-argument actions offered after a player name in tab completion.
     */
    private static final List<String> ACTIONS = Arrays.asList("allow", "ban", "kick");

    public NoeCommand(NoEntrance plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before any parsing, so even a bare /noe from an unpermitted sender
        // gets the no-permission message rather than usage.
        if (!sender.hasPermission("noentrance.admin")) {
            sender.sendMessage(lang.get("no-permission"));
            return true;
        }

        // Returning false makes Bukkit send the usage text from the command's plugin.yml entry.
        if (args.length == 0) return false;

        // Token subcommand
        if (args[0].equalsIgnoreCase("token")) {
            if (args.length < 2) {
                sender.sendMessage(lang.get("prefix") + lang.get("token-usage"));
                return true;
            }
            String code = args[1];
            // A code must be "tk-" followed by exactly ten letters or digits. "tk-aB3dE5gH7j"
            // passes, while "tk-abc" or an uppercase "TK-" prefix fails.
            if (!code.matches("^tk-[a-zA-Z0-9]{10}$")) {
                sender.sendMessage(lang.get("prefix") + lang.get("token-format-error"));
                return true;
            }
            int minutes = plugin.addToken(code);
            // -1 from addToken means the same code is still live; an expired code with that text
            // is simply replaced.
            if (minutes == -1) {
                sender.sendMessage(lang.get("prefix") + lang.get("token-already-exists").replace("%code%", code));
                return true;
            }
            sender.sendMessage(lang.get("prefix") + lang.get("token-created")
                    .replace("%code%", code).replace("%time%", String.valueOf(minutes)));
            return true;
        }

        // Player direct actions: /noe <player> <allow|ban|kick>
        if (args.length >= 2) {
            String action = args[1].toLowerCase();
            // allow and ban only work on a player who still has a pending timeout entry. Otherwise
            // op-verify-fail is sent, for example after the timeout already fired or for a name
            // that never waited.
            if (action.equals("allow") || action.equals("ban")) {
                String targetName = args[0];
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                UUID uuid = offlinePlayer.getUniqueId();

                // The entry is removed before cancelling because the timeout task checks the map:
                // even if it is already queued, it finds nothing and does nothing.
                BukkitTask task = plugin.getPendingPlayers().remove(uuid);
                if (task == null) {
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-fail"));
                    return true;
                }
                task.cancel();

                if (action.equals("allow")) {
                    // Whitelisting goes through OfflinePlayer, so it also works after the player
                    // has left; the game mode and position set at join are not restored here.
                    offlinePlayer.setWhitelisted(true);
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-success").replace("%player%", targetName));
                } else {
                    // banPlayer records a permanent name ban and kicks on the next tick if the
                    // player is online.
                    plugin.banPlayer(targetName, lang.get("kick-reason"));
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-deny").replace("%player%", targetName));
                }
                return true;
            } else if (action.equals("kick")) {
                String targetName = args[0];
                String adminName = sender.getName();
                OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
                target.setWhitelisted(false);
                Bukkit.getBanList(BanList.Type.NAME).addBan(targetName, lang.get("kick-ban-reason"), null, adminName);

                Player onlineTarget = Bukkit.getPlayer(targetName);
                if (onlineTarget != null && onlineTarget.isOnline()) {
                    onlineTarget.kickPlayer(lang.get("Tips-2"));
                }

                sender.sendMessage(lang.get("prefix") + lang.get("Tips-3") + targetName);
                plugin.getLogger().info(lang.get("prefix") + lang.get("kick-audit-log")
                        .replace("%admin%", adminName).replace("%player%", targetName));
                return true;
            }
        }

        // Also reached with two arguments when the second is not an action; for example, "/noe
        // players foo" still shows the online list.
        String subCommand = args[0].toLowerCase();
        if (subCommand.equals("reload")) {
            // The config file is reloaded before the language strings are reloaded.
            plugin.reloadConfig();
            plugin.getLanguageManager().loadLanguage();
            sender.sendMessage(lang.get("prefix") + lang.get("config-reloaded"));
            plugin.getLogger().info("NoEntrance configuration reloaded by " + sender.getName());
            return true;
        }

        // Players get clickable chat lists and console senders get plain text. An unknown
        // subcommand from the console prints nothing but still returns true.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            switch (subCommand) {
                case "blacklist": showBlacklistGUI(player); break;
                case "whitelist": showWhitelistGUI(player); break;
                case "players": showOnlineGUI(player); break;
                default: player.sendMessage("§cUsage: /noe <player> <allow|ban|kick> or /noe <blacklist|whitelist|players|token|reload>"); break;
            }
        } else {
            switch (subCommand) {
                case "blacklist": showBlacklistConsole(sender); break;
                case "whitelist": showWhitelistConsole(sender); break;
                case "players": showOnlineConsole(sender); break;
                default: break;
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("noentrance.admin")) return new ArrayList<>();
        // For the first argument, matching subcommands come first, then online player names, both
        // matched by case-insensitive prefix. "b" gives "blacklist" plus any online player whose
        // name starts with b.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String prefix = args[0].toLowerCase();
            for (String sub : SUBCOMMANDS) if (sub.startsWith(prefix)) completions.add(sub);
            for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(prefix)) completions.add(p.getName());
            return completions;
        } else if (args.length == 2) {
            if (SUBCOMMANDS.contains(args[0].toLowerCase())) return null; // Fall back to the server's default completion
            
            // After a player name, actions are filtered by prefix, so "/noe Steve k" gives
            // ["kick"].
            String prefix = args[1].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (String action : ACTIONS) if (action.startsWith(prefix)) completions.add(action);
            return completions;
        }
        // Three or more arguments return null, leaving completion to the server's default.
        return null;
    }

    private void showBlacklistGUI(Player player) {
        // Only name bans are listed. Each row's button runs vanilla /pardon on the entry's target.
        Set<BanEntry> bans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-black"));
        player.sendMessage(lang.get("list-count-black").replace("%count%", String.valueOf(bans.size())));
        int i = 1;
        for (BanEntry entry : bans) {
            String name = entry.getTarget();
            // Trailing spaces pad the name before the button; rows are numbered from 1 in the
            // set's iteration order.
            TextComponent line = new TextComponent("§7" + i + ". §f" + name + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-remove"));
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pardon " + name));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-remove-hover"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void showWhitelistGUI(Player player) {
        Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-white"));
        player.sendMessage(lang.get("list-count-white").replace("%count%", String.valueOf(whitelisted.size())));
        int i = 1;
        for (OfflinePlayer p : whitelisted) {
            // A whitelist entry with no known name is shown as "Unknown".
            String name = p.getName() != null ? p.getName() : "Unknown";
            TextComponent line = new TextComponent("§7" + i + ". §f" + name + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-remove"));
            // Removal goes through the kick action, which also bans and writes the audit log
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + name + " kick"));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-remove-hover1"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void showOnlineGUI(Player player) {
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-online"));
        player.sendMessage(lang.get("list-count-online").replace("%count%", String.valueOf(Bukkit.getOnlinePlayers().size())));
        int i = 1;
        for (Player p : Bukkit.getOnlinePlayers()) {
            TextComponent line = new TextComponent("§7" + i + ". §f" + p.getName() + "                          ");
            // The kick action behind this button also removes the player from the whitelist and
            // bans them by name, not just disconnects them.
            TextComponent btn = new TextComponent(lang.get("btn-kick"));
            // Use unified kick command
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + p.getName() + " kick"));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-kick-hover"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void sendNavBar(Player player) {
        // Each button starts with a built-in English label. It switches to the language's "-1"
        // text when the language's nav-bar string contains its "-2" text.
        TextComponent nav = new TextComponent("");
        TextComponent bl = new TextComponent("§8[ §cBlacklist §8]");
        if(lang.get("nav-bar").contains(lang.get("nav-bar-blacklist-2"))) {
            bl = new TextComponent(lang.get("nav-bar-blacklist-1"));
        }
        bl.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe blacklist"));
        bl.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-blacklist-tips"))));
        
        TextComponent split = new TextComponent(" §7| ");
        
        TextComponent wl = new TextComponent("§8[ §aWhitelist §8]");
        if(lang.get("nav-bar").contains(lang.get("nav-bar-whitelist-2"))) {
            wl = new TextComponent(lang.get("nav-bar-whitelist-1"));
        }
        wl.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe whitelist"));
        wl.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-whitelist-tips"))));
        
        TextComponent ol = new TextComponent("§8[ §bOnline §8]");
        if(lang.get("nav-bar").contains(lang.get("nav-bar-online-2"))) {
            ol = new TextComponent(lang.get("nav-bar-online-1"));
        }
        ol.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe players"));
        ol.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-online-tips"))));

        // The same split component is appended twice, as both separators.
        nav.addExtra(bl); nav.addExtra(split); nav.addExtra(wl); nav.addExtra(split); nav.addExtra(ol);
        player.spigot().sendMessage(nav);
    }

    private void showBlacklistConsole(CommandSender sender) {
        Set<BanEntry> bans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
        sender.sendMessage("§f==================================================================================");
        sender.sendMessage(lang.get("terminal-blacklist"));
        sender.sendMessage(lang.get("terminal-blacklist-text1")+"["+bans.size()+"]"+lang.get("terminal-blacklist-text2"));
        int i=1; for (BanEntry entry : bans) {
            // Console rows print the vanilla command an operator would type, here /pardon with the
            // banned name.
            sender.sendMessage(i+"." + entry.getTarget()+lang.get("terminal-blacklist_or_whitelist-instruction")+"/pardon " + entry.getTarget());
            i++;
        }
        sender.sendMessage("§f==================================================================================");
    }
    private void showWhitelistConsole(CommandSender sender) {
        Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
        sender.sendMessage("§f==================================================================================");
        sender.sendMessage(lang.get("terminal-whitelist"));
        sender.sendMessage(lang.get("terminal-whitelist-text1") + "[" + whitelisted.size()+"]"+lang.get("terminal-whitelist-text2"));
        int i=1; for (OfflinePlayer p : whitelisted) {
            String name = p.getName() != null ? p.getName() : "Unknown";
            // Whitelist rows give both /whitelist remove and /ban; the online list below gives
            // /ban only.
            sender.sendMessage(i+"." + name+lang.get("terminal-blacklist_or_whitelist-instruction")+"/whitelist remove " + name+lang.get("terminal-ban-instruction")+"/ban " + name);
            i++;
        }
        sender.sendMessage("§f==================================================================================");
    }
    private void showOnlineConsole(CommandSender sender) {
        sender.sendMessage("§f=====================================================================================");
        sender.sendMessage(lang.get("terminal-online"));
        sender.sendMessage(lang.get("terminal-online-text1") + "[" + Bukkit.getOnlinePlayers().size()+"]"+lang.get("terminal-online-text2"));
        int i=1; for (Player p : Bukkit.getOnlinePlayers()) {
            sender.sendMessage(i+"."+ p.getName()+lang.get("terminal-ban-instruction")+"/ban " + p.getName());
            i++;
        }
        sender.sendMessage("§f=====================================================================================");
    }
}
