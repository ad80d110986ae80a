/*
 * Runs the plug-in on the in-memory org.bukkit.Server and checks its behaviour by searching the
 * lines that server printed. Before each test a fresh temporary folder is used, the plug-in is
 * loaded from plugin.yml, and Admin is made op and whitelisted and then joins. Helpers rewrite
 * config values and reload, click the command text found in chat output, and read the ban list and
 * the plug-in's pending-player map. Tests then join named players, run commands as them or the
 * console, and advance scheduler ticks.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoEntranceTest {
    /**
     * JUnit gives each test a new empty folder, so config and language files changed by one test
     * never reach the next.
     */
    @TempDir
    File folder;
    Server server;
    NoEntrance plugin;
    Player admin;

    /**
     * Admin is opped and whitelisted before joining, so the join treats Admin as already allowed;
     * joinRules checks that Admin stays SURVIVAL, is never teleported and is not pending. The
     * name-built OfflinePlayer shares the name-derived UUID of the Player that joins next, so the
     * whitelist entry matches.
     */
    @BeforeEach
    void load() throws Exception {
        server = new Server(folder);
        plugin = (NoEntrance) server.load();
        server.ops.add("Admin");
        Bukkit.getOfflinePlayer("Admin").setWhitelisted(true);
        admin = server.join("Admin");
    }

    /**
     * Reads through the plug-in's currently loaded language, so expectations follow whatever file
     * a test has just edited or switched to.
     */
    String msg(String key) {
        return plugin.getLanguageManager().get(key);
    }

    /**
     * Matches by line prefix plus substring: player messages print as "[Steve] text", so
     * saw("[Steve]", x) checks what Steve was sent; an empty who matches any line, which is how
     * console replies, printed without a prefix, are checked.
     */
    boolean saw(String who, String text) {
        return server.out.stream().anyMatch(line -> line.startsWith(who) && line.contains(text));
    }

    void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    /**
     * Rewrites the first line, at any indent, that starts with the key and a colon, keeping that
     * part through group 1 and putting the new value after it; "  timeout: 5" with value "0"
     * becomes "  timeout: 0". The key is used as a regex and the value as replacement text, and a
     * key not in the file leaves it unchanged. The console reload then applies it.
     */
    void set(String key, String value) throws Exception {
        Path config = new File(folder, "plugins/NoEntrance/config.yml").toPath();
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^(\\s*" + key + ":).*$", "$1 " + value));
        run(server.console, "noe reload");
    }

    /**
     * Null when the name has no ban entry; targets are compared case-sensitively.
     */
    BanEntry ban(String name) {
        return Bukkit.getBanList(BanList.Type.NAME).getBanEntries().stream().filter(e -> e.getTarget().equals(name)).findFirst().orElse(null);
    }

    /**
     * Chat components print their click command as "{/command}", so finding that text in all
     * output proves the button was sent; the test fails if it is absent, otherwise the command
     * runs as the player, as a click would.
     */
    void click(Player player, String command) {
        Matcher button = Pattern.compile("\\{(" + Pattern.quote(command) + ")}").matcher(String.join("\n", server.out));
        assertTrue(button.find(), command);
        run(player, button.group(1));
    }

    boolean pending(Player player) {
        return plugin.getPendingPlayers().containsKey(player.getUniqueId());
    }

    /**
     * Defaults are written on load, and a reload must read the edited language file instead of
     * copying the bundled one over it.
     */
    @Test
    void loadWritesDefaultsAndKeepsEditedFiles() throws Exception {
        assertTrue(saw("[NoEntrance]", "NoEntrance v1.0.0 Loaded. Language: CN"));
        Path cn = new File(folder, "plugins/NoEntrance/lang/CN.yml").toPath();
        assertTrue(Files.readString(cn).contains("prefix:"));
        // The edited file keeps only one key; msg for any other key now returns the key name
        // itself.
        Files.writeString(cn, "no-permission: edited\n");
        run(server.console, "noe reload");
        assertEquals("edited", msg("no-permission"));
    }

    /**
     * Steve is neither op nor whitelisted, so the join must gate him, message him, log to the
     * console and send op Admin allow and ban buttons.
     */
    @Test
    void joinGatesPlayerAndNotifiesAdmins() {
        Player steve = server.join("Steve");
        assertEquals(GameMode.ADVENTURE, steve.getGameMode());
        assertSame(Bukkit.getWorld("world"), steve.getLocation().getWorld());
        assertEquals(100.0, steve.getLocation().getY());
        assertTrue(saw("[Steve]", msg("player-join-reminder")) && saw("[Steve]", msg("player-join-token-hint")));
        assertTrue(saw("[NoEntrance]", msg("console-log-allow").replace("%player%", "Steve")));
        assertTrue(saw("[NoEntrance]", msg("token-hint-console")));
        assertTrue(saw("[Admin]", msg("verify-request").replace("%player%", "Steve")));
        assertTrue(saw("[Admin]", "{/noe Steve allow}") && saw("[Admin]", "{/noe Steve ban}"));
        assertTrue(pending(steve));
    }

    @Test
    void joinRules() throws Exception {
        // Admin2 joins before being opped, so only the enabled and players settings decide who is
        // notified: with players [Admin], Admin gets Steve's buttons and Admin2 does not.
        server.join("Admin2");
        server.ops.add("Admin2");
        set("enabled", "true");
        set("players", "[Admin]");
        server.join("Steve");
        assertTrue(saw("[Admin]", "{/noe Steve allow}"));
        assertFalse(saw("[Admin2]", "{/noe Steve allow}"));
        set("notify-ops", "false");
        server.join("Alex");
        assertFalse(saw("[Admin]", "{/noe Alex allow}"));

        set("game-mode", "FLYING");
        set("timeout", "0");
        // Clearing output makes the checks below see only Bob's join, not earlier lines.
        server.out.clear();
        Player bob = server.join("Bob");
        // An unknown game mode is logged and ADVENTURE used; with timeout 0 Bob gets no reminder
        // and is not tracked as pending.
        assertTrue(saw("[NoEntrance]", "Invalid game-mode in config: FLYING"));
        assertEquals(GameMode.ADVENTURE, bob.getGameMode());
        assertNotNull(bob.getLocation());
        assertFalse(saw("[Bob]", msg("player-join-reminder")) || pending(bob));

        // Admin was allowed at setup, so the join changed neither game mode nor location and left
        // Admin out of the pending map.
        assertEquals(GameMode.SURVIVAL, admin.getGameMode());
        assertNull(admin.getLocation());
        assertFalse(pending(admin));
    }

    @Test
    void timeoutActions() throws Exception {
        Player steve = server.join("Steve");
        // 201 ticks lets the default timeout action fire; that default bans with the prefixed
        // verify-timeout-ban reason and removes the player.
        ticks(201);
        assertEquals(msg("prefix") + msg("verify-timeout-ban"), ban("Steve").getReason());
        assertFalse(steve.isOnline() || pending(steve));

        set("timeout-action", "WHITELIST");
        Player alex = server.join("Alex");
        ticks(201);
        assertTrue(alex.isWhitelisted() && alex.isOnline());
        assertTrue(saw("[NoEntrance]", msg("verify-timeout-white").replace("%player%", "Alex")));

        set("timeout-action", "NOTHING");
        Player bob = server.join("Bob");
        ticks(201);
        assertFalse(bob.isWhitelisted() || ban("Bob") != null || pending(bob));
    }

    @Test
    void adminAllowsOrBansPendingPlayer() {
        Player steve = server.join("Steve");
        click(admin, "/noe Steve allow");
        assertTrue(steve.isWhitelisted() && !pending(steve));
        assertTrue(saw("[Admin]", msg("op-verify-success").replace("%player%", "Steve")));

        Player alex = server.join("Alex");
        // Unlike the allow above, this runs the command directly; the ban reason is checked only
        // after the ticks.
        run(admin, "/noe Alex ban");
        ticks(201);
        assertEquals(msg("kick-reason"), ban("Alex").getReason());
        assertTrue(saw("[Admin]", msg("op-verify-deny").replace("%player%", "Alex")));
        assertFalse(alex.isOnline());
        // Steve was allowed before his timeout, so the ticks must not have banned him.
        assertNull(ban("Steve"));

        // Steve is no longer pending, so a second allow must answer op-verify-fail.
        run(admin, "/noe Steve allow");
        assertTrue(saw("[Admin]", msg("op-verify-fail")));
    }

    @Test
    void adminKicksFromOnlineList() {
        Player steve = server.join("Steve");
        // Whitelisting Steve by hand makes him a whitelisted online player for the players list to
        // offer a kick button.
        steve.setWhitelisted(true);
        run(admin, "/noe players");
        click(admin, "/noe Steve kick");
        assertFalse(steve.isWhitelisted() || steve.isOnline());
        assertEquals(msg("kick-ban-reason"), ban("Steve").getReason());
        assertEquals("Admin", ban("Steve").getSource());
        // kickPlayer prints "NAME was kicked: reason", so this checks that the kick reason carries
        // Tips-2.
        assertTrue(saw("Steve was kicked", msg("Tips-2")));
        assertTrue(saw("[Admin]", msg("Tips-3") + "Steve"));
        assertTrue(saw("[NoEntrance]", msg("kick-audit-log").replace("%admin%", "Admin").replace("%player%", "Steve")));
    }

    @Test
    void createTokenRules() {
        // The console without a code gets the usage; the console reply has no name prefix, hence
        // the empty who.
        run(server.console, "noe token");
        assertTrue(saw("", msg("token-usage")));
        // tk-abc12345 is refused as badly formed while tk-abc1234567 is accepted; creating the
        // same code twice is reported as already existing.
        run(admin, "/noe token tk-abc12345");
        assertTrue(saw("[Admin]", msg("token-format-error")));
        run(server.console, "noe token tk-abc1234567");
        assertTrue(saw("", msg("token-created").replace("%code%", "tk-abc1234567").replace("%time%", "30")));
        run(server.console, "noe token tk-abc1234567");
        assertTrue(saw("", msg("token-already-exists").replace("%code%", "tk-abc1234567")));
    }

    @Test
    void pendingPlayerRedeemsToken() {
        Player steve = server.join("Steve");
        run(server.console, "noe token tk-abc1234567");
        run(steve, "/token tk-abc1234567");
        assertTrue(steve.isWhitelisted() && !pending(steve));
        assertTrue(saw("[Steve]", msg("token-verify-success")));
        String notify = msg("token-verify-notify").replace("%player%", "Steve");
        assertTrue(saw("[Admin]", notify) && saw("[NoEntrance]", notify));
        // After redeeming, the timeout ticks must not ban Steve.
        ticks(201);
        assertNull(ban("Steve"));
    }

    @Test
    void redeemTokenRules() throws Exception {
        // The console cannot redeem, and the op Admin, not being pending, is refused too.
        run(server.console, "token tk-abc1234567");
        assertTrue(saw("", msg("token-console-only")));
        run(admin, "/token tk-abc1234567");
        assertTrue(saw("[Admin]", msg("token-not-pending")));
        Player steve = server.join("Steve");
        run(steve, "/token");
        assertTrue(saw("[Steve]", msg("token-usage-self")));
        run(steve, "/token abc");
        assertTrue(saw("[Steve]", msg("token-format-error")));
        run(steve, "/token tk-unknown123");
        assertTrue(saw("[Steve]", msg("token-invalid")));

        Player alex = server.join("Alex");
        run(server.console, "noe token tk-once123456");
        run(alex, "/token tk-once123456");
        // Clearing output after Alex redeems makes sure the token-invalid line found belongs to
        // Steve's second use of the same code.
        server.out.clear();
        run(steve, "/token tk-once123456");
        assertTrue(saw("[Steve]", msg("token-invalid")));

        set("token-expiry", "0");
        run(server.console, "noe token tk-short12345");
        // Sleeping puts wall-clock time between creating and using the code, so with token-expiry
        // 0 it is refused and Steve stays off the whitelist.
        Thread.sleep(5);
        server.out.clear();
        run(steve, "/token tk-short12345");
        assertTrue(saw("[Steve]", msg("token-invalid")) && !steve.isWhitelisted());
    }

    @Test
    void listsForPlayersAndConsole() {
        server.join("Steve");
        run(admin, "/noe Steve ban");
        ticks(1);
        run(admin, "/noe blacklist");
        assertTrue(saw("[Admin]", msg("list-count-black").replace("%count%", "1")));
        assertTrue(saw("[Admin]", "Steve") && saw("[Admin]", "{/pardon Steve}"));
        assertTrue(saw("[Admin]", "{/noe blacklist}") && saw("[Admin]", "{/noe whitelist}") && saw("[Admin]", "{/noe players}"));
        run(admin, "/noe whitelist");
        assertTrue(saw("[Admin]", "{/noe Admin kick}"));
        run(admin, "/noe nonsense");
        assertTrue(saw("[Admin]", "§cUsage: /noe <player>"));

        server.out.clear();
        run(server.console, "noe players");
        // The console list is plain text: a header with the count in brackets, then numbered lines
        // with the matching command.
        assertTrue(server.out.contains(msg("terminal-online-text1") + "[1]" + msg("terminal-online-text2")));
        assertTrue(saw("1.Admin", "/ban Admin"));
        run(server.console, "noe blacklist");
        assertTrue(saw("1.Steve", "/pardon Steve"));
    }

    @Test
    void reloadSwitchesLanguageAndConfig() throws Exception {
        set("language", "EN");
        set("game-mode", "CREATIVE");
        assertTrue(saw("", "Config and language file reloaded."));
        assertTrue(saw("[NoEntrance]", "NoEntrance configuration reloaded by CONSOLE"));
        Player steve = server.join("Steve");
        assertTrue(saw("[Steve]", "You are not on the whitelist"));
        assertEquals(GameMode.CREATIVE, steve.getGameMode());

        set("language", "XX");
        // An unknown language is logged and CN loaded; the check reads a CN message to prove the
        // switch back.
        assertTrue(saw("[NoEntrance]", "Invalid language in config: XX. Falling back to CN."));
        assertTrue(msg("player-join-reminder").contains("白名单"));
    }

    @Test
    void permissionAndCompletion() {
        Player steve = server.join("Steve");
        run(steve, "/noe whitelist");
        assertTrue(saw("[Steve]", msg("no-permission")));
        // Without op, both the command and its completion give nothing useful to Steve.
        assertEquals(List.of(), server.tab(steve, "/noe "));

        assertEquals(List.of("blacklist"), server.tab(admin, "/noe b"));
        assertEquals(List.of("Steve"), server.tab(admin, "/noe S"));
        assertEquals(List.of("allow", "ban", "kick"), server.tab(admin, "/noe Steve "));
        assertEquals(List.of("Admin", "Steve"), server.tab(admin, "/noe whitelist "));
        assertEquals(List.of("Steve"), server.tab(steve, "/token St"));
        run(admin, "/noe");
        // A bare /noe is expected to print the usage set in plugin.yml.
        assertTrue(saw("[Admin]", plugin.getCommand("noe").getUsage()));
    }
}
