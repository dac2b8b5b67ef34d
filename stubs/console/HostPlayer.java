// Stand-in for a Paper server's player (no registry serves the Paper API): the console host's players, with
// health, game mode, inventory, an open view and permissions; what they receive is printed.
package console;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HostPlayer implements Player {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(() -> null);
    private final AttributeInstance maxHealth = new AttributeInstance(20.0D);
    private final EntityScheduler scheduler = new EntityScheduler(this);
    final Set<String> granted = new HashSet<>();
    boolean op;
    boolean online;
    boolean playedBefore;
    InetSocketAddress address;
    World world;
    Player killer;
    double health = 20.0D;
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView view;

    public HostPlayer(Server server, String name) {
        this.server = server;
        this.name = name;
        this.world = server.getWorld("world");
    }

    private void print(String text) {
        server.print("[" + name + "] " + text);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return Server.offlineUuid(name); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isValid() { return online; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world); }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InetSocketAddress getAddress() { return address; }
    /**
     * Ignores the attribute and always gives the max-health instance, whereas Bukkit gives the
     * instance for the attribute asked for, or null.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return maxHealth; }
    @Override public double getHealth() { return health; }
    /**
     * No range check, whereas Bukkit throws IllegalArgumentException for health below 0 or above
     * the maximum.
     */
    @Override public void setHealth(double health) { this.health = health; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public Player getKiller() { return killer; }
    @Override public void sendMessage(Component message) { print(Server.plain(message)); }

    public InventoryView view() {
        return view;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        print("game mode " + mode);
    }

    /** Permissions granted by the host, else the plugin.yml default (op for one it doesn't list). */
    @Override
    public boolean hasPermission(String permission) {
        String fallback = server.permissionDefaults().getOrDefault(permission, "op");
        return granted.contains(permission) || switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /**
     * Fires no InventoryOpenEvent, which Bukkit fires and lets a handler cancel.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(this, inventory);
        print("opened " + Server.plain(inventory.title()));
        return view;
    }

    /** The view is gone before InventoryCloseEvent runs, so a handler may open another. */
    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing != null) {
            view = null;
            print("closed " + Server.plain(closing.getTopInventory().title()));
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    /**
     * Fires no PlayerKickEvent, which Paper fires before the player is removed.
     */
    @Override
    public void kick(Component message) {
        print("kicked: " + Server.plain(message));
        quit();
    }

    void quit() {
        closeInventory();
        server.getPluginManager().callEvent(new PlayerQuitEvent(this));
        online = false;
        server.print("[server] " + name + " left");
    }
}
