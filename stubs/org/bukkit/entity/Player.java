// Stand-in for the Bukkit server API: an online player; messages print as [NAME] text, click commands as {/command}.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;

    public Player(String name) {
        super(name);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public Location getLocation() {
        // Null until teleport is called, whereas a Bukkit player always has a location.
        return location;
    }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }

    public boolean isOp() {
        return Bukkit.getServer().ops.contains(getName());
    }

    public boolean hasPermission(String permission) {
        // Ignores the permission name and answers by op status alone, while Bukkit checks the
        // player's granted permissions and defaults.
        return isOp();
    }

    public boolean isOnline() {
        return Bukkit.getServer().online.contains(this);
    }

    public void kickPlayer(String reason) {
        Bukkit.getServer().online.remove(this);
        Bukkit.getServer().print(getName() + " was kicked: " + reason);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            Player.this.sendMessage(text(component));
        }
    }

    private static String text(BaseComponent component) {
        StringBuilder text = new StringBuilder(((TextComponent) component).getText());
        if (component.getClickEvent() != null) text.append(" {").append(component.getClickEvent().getValue()).append('}');
        if (component.getExtra() != null) component.getExtra().forEach(extra -> text.append(text(extra)));
        return text.toString();
    }
}
