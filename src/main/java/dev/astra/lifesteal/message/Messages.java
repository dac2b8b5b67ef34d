package dev.astra.lifesteal.message;

import dev.astra.lifesteal.AstraLifestealPlugin;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * MiniMessage texts from messages.yml. {key} placeholders are filled in before parsing, and a
 * missing key renders as the key itself.
 */
public final class Messages {
    private final AstraLifestealPlugin plugin;
    private YamlConfiguration messages;

    public Messages(AstraLifestealPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Copies the bundled messages.yml on first run, then reads the file from disk.
     */
    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(component(key, placeholders));
    }

    public Component component(String key, Map<String, String> placeholders) {
        String text = messages.getString(key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return plugin.miniMessage().deserialize(text);
    }
}
