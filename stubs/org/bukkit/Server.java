// Stand-in for the Paper server (no registry serves it): holds the players, worlds, recipes, commands and the
// one queue that stands for the main thread and the region and entity schedulers. The console host drives it.
package org.bukkit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Paper's server, which is an interface backed by the running game, both schedulers here
 * only append to the one shared queue, so a task runs only when the host drains tasks(). getWorld
 * makes a world for any name instead of giving null for an unknown one. Players exist only through
 * remember, keyed by lower-cased name so a later one with the same name replaces the earlier. They
 * count as online while getPlayer is non-null. dispatchCommand returns false only for labels never
 * registered, and tells the sender about syntax errors.
 */
public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, Boolean> labels = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "console"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
    };

    public Server(PrintStream out) {
        this.out = out;
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Name-based UUIDs, as an offline-mode server gives them. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return (plugin, task) -> tasks.add(task); }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return (plugin, task) -> tasks.add(task); }
    public CommandSender getConsoleSender() { return console; }
    public Queue<Runnable> tasks() { return tasks; }
    public CommandDispatcher<CommandSourceStack> dispatcher() { return dispatcher; }
    public Map<String, String> permissionDefaults() { return permissionDefaults; }
    public Map<NamespacedKey, Recipe> recipes() { return recipes; }

    public void registerLabel(String label) { labels.put(label.toLowerCase(Locale.ROOT), true); }

    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public void remember(Player player) {
        known.put(player.getName().toLowerCase(Locale.ROOT), player);
    }

    public Player known(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return known.values().stream().filter(player -> player.getPlayer() != null).toList();
    }

    /** A name never seen here gives a player that has not played before and is not online. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = known(name);
        return player != null ? player : new OfflinePlayer() {
            @Override public UUID getUniqueId() { return offlineUuid(name); }
            @Override public String getName() { return name; }
            @Override public boolean hasPlayedBefore() { return false; }
            @Override public Player getPlayer() { return null; }
        };
    }

    /** False only when no command has the label; syntax errors are told to the sender. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String label = commandLine.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (!labels.containsKey(label)) {
            return false;
        }
        try {
            dispatcher.execute(commandLine, () -> sender);
        } catch (CommandSyntaxException exception) {
            sender.sendMessage(Component.text(exception.getMessage()));
        }
        return true;
    }

    public boolean addRecipe(Recipe recipe) {
        recipes.put(recipe.getKey(), recipe);
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }
}
