/*
 * Loads the message file for the language set in the plug-in config, falling back to CN when the
 * jar has no such file, and answers message lookups by key.
 */
package com.example;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageManager {

    private final NoEntrance plugin;
    private FileConfiguration messages;

    public LanguageManager(NoEntrance plugin) {
        this.plugin = plugin;
        loadLanguage();
    }

    public void loadLanguage() {
        String language = plugin.getConfig().getString("language", "CN").toUpperCase();
        if (plugin.getClass().getClassLoader().getResource("lang/" + language + ".yml") == null) {
            plugin.getLogger().warning("Invalid language in config: " + language + ". Falling back to CN.");
            language = "CN";
        }

        String path = "lang/" + language + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            // Copies the bundled file only when none exists yet, so edits on disk are kept across
            // reloads.
            plugin.saveResource(path, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String get(String key) {
        // A missing key gives the key itself back, never null.
        return messages.getString(key, key);
    }
}
