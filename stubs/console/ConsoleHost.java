// Stand-in for a Paper server's console (no registry serves Paper): starts the plug-in named by plugin.yml on
// the stand-in Server and drives it with one line of input at a time (see the README for the lines).
package console;

import dev.astra.lifesteal.api.AstraLifestealApi;
import dev.astra.lifesteal.api.AstraLifestealProvider;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleHost {
    private final Server server;
    private final File dataFolder;
    private JavaPlugin plugin;

    public ConsoleHost(File dataFolder, PrintStream out) {
        this.dataFolder = dataFolder;
        this.server = new Server(out);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File(args.length > 0 ? args[0] : "run"), System.out);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && host.line(line)) {
            // each line runs to completion in line()
        }
        host.stop();
        System.exit(0);
    }

    /** Reads plugin.yml, creates and enables its main class, then fires COMMANDS so the tree is registered. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((permission, values) -> server.permissionDefaults().put(permission, String.valueOf(values.get("default"))));
        server.getPluginManager().enabledNames().add("PlaceholderAPI");
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, dataFolder, new PluginMeta((String) yml.get("name"), String.valueOf(yml.get("version")),
                (List<String>) yml.getOrDefault("authors", List.of())));
        server.getPluginManager().enablePlugin(plugin);
        if (plugin.isEnabled()) {
            Commands registrar = (node, description, aliases) -> {
                List<String> labels = new ArrayList<>(aliases);
                labels.add(0, node.getName());
                for (String label : labels) {
                    server.dispatcher().register(label, node);
                    server.registerLabel(label);
                }
            };
            plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> registrar);
        }
        settle();
    }

    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        settle();
    }

    /** Runs queued tasks and waits for async work until nothing is left, so a line's effects print before the next. */
    public void settle() {
        boolean ran = true;
        while (ran || !ForkJoinPool.commonPool().isQuiescent() || !server.tasks().isEmpty()) {
            ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
            ran = false;
            Runnable task;
            while ((task = server.tasks().poll()) != null) {
                ran = true;
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    server.print("[server] Task failed: " + exception);
                }
            }
        }
    }

    /** Runs one line; false for stop. */
    public boolean line(String raw) {
        // A tab line keeps its trailing space, which asks for the next argument's suggestions.
        String line = raw.strip().startsWith("tab ") ? raw.stripLeading() : raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        server.print("> " + line);
        if (line.equals("stop")) {
            return false;
        }
        try {
            run(line);
        } catch (RuntimeException exception) {
            server.print("! " + exception.getMessage());
        }
        settle();
        return true;
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            command(server.getConsoleSender(), line.substring(1));
            return;
        }
        if (line.matches("\\S+: /.*")) {
            command(online(line.substring(0, line.indexOf(':'))), line.substring(line.indexOf('/') + 1));
            return;
        }
        String[] words = line.split(" +");
        String rest = words.length > 2 ? line.split(" +", 3)[2] : "";
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> online(words[1]).quit();
            case "op" -> known(words[1]).op = true;
            case "perm" -> known(words[1]).granted.add(words[2]);
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : online(words[1]);
                server.print("[tab] " + String.join(", ", server.dispatcher().suggest(rest.substring(1), () -> sender)));
            }
            case "kill" -> kill(words.length > 2 ? online(words[1]) : null, online(words[words.length - 1]));
            case "world" -> online(words[1]).world = server.getWorld(words[2]);
            case "hold" -> online(words[1]).getInventory().setItemInMainHand(item(words[2], words.length > 3 ? words[3] : "1"));
            case "inv" -> inventory(online(words[1]));
            case "status" -> status(known(words[1]));
            case "use" -> {
                HostPlayer player = online(words[1]);
                fire(new PlayerInteractEvent(player, player.getInventory().getItem(0), EquipmentSlot.HAND));
            }
            case "place" -> place(online(words[1]));
            case "break" -> fire(new BlockBreakEvent(online(words[1])));
            case "hurt" -> hurt(online(words[1]), Double.parseDouble(words[2]));
            case "pickup" -> pickup(online(words[1]));
            case "chat" -> {
                HostPlayer player = online(words[1]);
                // Called synchronously on the console thread, whereas Paper fires AsyncChatEvent
                // for player chat off the main thread.
                if (!fire(new AsyncChatEvent(player, Component.text(rest)))) {
                    server.print("<" + player.getName() + "> " + rest);
                }
            }
            case "click" -> fire(new InventoryClickEvent(view(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 ? ClickType.valueOf(words[3]) : ClickType.LEFT));
            case "put" -> put(view(words[1]), Integer.parseInt(words[2]), item(words[3], words.length > 4 ? words[4] : "1"));
            case "drag" -> fire(new InventoryDragEvent(view(words[1]), Arrays.stream(words).skip(2).map(Integer::valueOf)
                    .collect(Collectors.toCollection(LinkedHashSet::new))));
            case "close" -> online(words[1]).closeInventory();
            case "view" -> view(view(words[1]).getTopInventory());
            case "craft" -> craft(online(words[1]), Arrays.copyOfRange(words, 2, 11));
            case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(words[1]), rest));
            case "api" -> api(words);
            default -> throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    private void command(CommandSender sender, String commandLine) {
        if (!server.dispatchCommand(sender, commandLine)) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + commandLine));
        }
    }

    private HostPlayer known(String name) {
        if (!(server.known(name) instanceof HostPlayer player)) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private HostPlayer online(String name) {
        HostPlayer player = known(name);
        if (!player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private InventoryView view(String name) {
        return Objects.requireNonNull(online(name).view(), name + " has no open inventory");
    }

    private static ItemStack item(String material, String amount) {
        Material type = Objects.requireNonNull(Material.matchMaterial(material), "no material " + material);
        return new ItemStack(type, Integer.parseInt(amount));
    }

    /** Calls the event and, for a cancellable one, prints whether it was cancelled; true when cancelled. */
    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable) {
            server.print("(" + event.getEventName() + (event.isCancelled() ? " cancelled)" : " allowed)"));
        }
        return event.isCancelled();
    }

    private void join(String name, String ip) {
        HostPlayer player = server.known(name) instanceof HostPlayer known ? known : new HostPlayer(server, name);
        if (player.online) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // Called on the console thread, whereas Paper calls AsyncPlayerPreLoginEvent off the main
        // thread.
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, player.getUniqueId());
        fire(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.print("[" + name + "] refused: " + Server.plain(login.kickMessage()));
            return;
        }
        player.online = true;
        player.address = new InetSocketAddress(ip, 25565);
        server.remember(player);
        fire(new PlayerJoinEvent(player));
        player.playedBefore = true;
        server.print("[server] " + name + " joined");
    }

    /** The victim dies (with the killer set, if any) and respawns at full health. */
    private void kill(HostPlayer killer, HostPlayer victim) {
        victim.killer = killer;
        fire(new PlayerDeathEvent(victim));
        server.print("[server] " + victim.getName() + " died" + (killer == null ? "" : ", killed by " + killer.getName()));
        victim.killer = null;
        // Respawn is immediate and fires no PlayerRespawnEvent, which a Paper server fires when
        // the player respawns.
        victim.health = victim.getAttribute(null).getValue();
    }

    private void place(HostPlayer player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!fire(new BlockPlaceEvent(player, held)) && !held.getType().isAir()) {
            held.setAmount(held.getAmount() - 1);
        }
    }

    private void hurt(HostPlayer player, double damage) {
        if (!fire(new EntityDamageEvent(player, damage))) {
            // Health can reach 0 here with no PlayerDeathEvent, which a Paper server fires when a
            // player's health runs out.
            player.health = Math.max(0, player.health - damage);
        }
    }

    private void pickup(HostPlayer player) {
        ItemStack item = player.getWorld().dropped().peek();
        if (item == null) {
            throw new IllegalArgumentException("nothing dropped in " + player.getWorld().getName());
        }
        if (!fire(new PlayerPickupItemEvent(player, item))) {
            player.getWorld().dropped().poll();
            player.getInventory().addItem(item);
            server.print("[" + player.getName() + "] picked up " + item);
        }
    }

    /** Places the item as a dropped cursor stack would: onto an empty or similar slot, else in place of it. */
    private void put(InventoryView view, int rawSlot, ItemStack item) {
        if (fire(new InventoryClickEvent(view, rawSlot, ClickType.LEFT))) {
            return;
        }
        ItemStack current = view.getItem(rawSlot);
        // Stacks with no cap, whereas the game caps a stack at the material's maximum size.
        if (current != null && current.isSimilar(item)) {
            current.setAmount(current.getAmount() + item.getAmount());
        } else {
            view.inventory(rawSlot).setItem(view.slot(rawSlot), item);
        }
    }

    private void inventory(HostPlayer player) {
        ItemStack hand = player.getInventory().getItem(0);
        server.print("[" + player.getName() + "] hand: " + (hand == null ? "empty" : hand));
        for (int slot = 1; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) {
                server.print("[" + player.getName() + "] " + slot + ": " + item);
            }
        }
    }

    private void status(HostPlayer player) {
        server.print("[" + player.getName() + "] max health " + player.getAttribute(null).getValue() + ", health " + player.getHealth()
                + ", " + player.getGameMode() + ", " + (player.online ? "online" : "offline"));
    }

    /** The title, then each non-empty slot; a run of identical items once, as a range. */
    private void view(Inventory inventory) {
        server.print("[view] " + Server.plain(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            int end = slot;
            while (end + 1 < inventory.getSize() && inventory.getItem(end + 1) != null && item.isSimilar(inventory.getItem(end + 1))
                    && item.getAmount() == inventory.getItem(end + 1).getAmount()) {
                end++;
            }
            server.print("  " + (end == slot ? "" + slot : slot + "-" + end) + ": " + item);
            slot = end;
        }
    }

    /** Shaped recipes match the 3x3 pattern; shapeless ones the same materials in any order. */
    private void craft(HostPlayer player, String[] cells) {
        Material[] grid = Arrays.stream(cells).map(cell -> cell.equals("-") ? null : item(cell, "1").getType()).toArray(Material[]::new);
        List<Material> present = Arrays.stream(grid).filter(Objects::nonNull).sorted().toList();
        // No PrepareItemCraftEvent or CraftItemEvent is called, unlike crafting on a Paper server.
        for (Recipe recipe : server.recipes().values()) {
            boolean matches = false;
            if (recipe instanceof ShapedRecipe shaped && shaped.getShape().length == 3) {
                matches = true;
                for (int i = 0; i < 9; i++) {
                    String row = shaped.getShape()[i / 3];
                    Material wanted = i % 3 < row.length() ? shaped.getIngredientMap().get(row.charAt(i % 3)) : null;
                    matches &= wanted == grid[i];
                }
            } else if (recipe instanceof ShapelessRecipe shapeless) {
                matches = shapeless.getIngredientList().stream().sorted().toList().equals(present);
            }
            if (matches) {
                player.getInventory().addItem(recipe.getResult());
                server.print("[" + player.getName() + "] crafted " + recipe.getResult());
                return;
            }
        }
        server.print("[" + player.getName() + "] no recipe");
    }

    /** The example caller of the public API: prints what each call returns, once its work has run. */
    private void api(String[] words) {
        AstraLifestealApi api = AstraLifestealProvider.get();
        UUID uuid = words.length > 2 ? server.getOfflinePlayer(words[2]).getUniqueId() : null;
        Object result = switch (words[1]) {
            case "get" -> api.getPlayer(uuid);
            case "set" -> api.setHearts(uuid, Double.parseDouble(words[3]), null, "API");
            case "add" -> api.addHearts(uuid, Double.parseDouble(words[3]), null, "API");
            case "remove" -> api.removeHearts(uuid, Double.parseDouble(words[3]), null, "API");
            case "revive" -> api.revive(uuid, null);
            case "eliminate" -> {
                api.eliminate(uuid, null, "API");
                yield "done";
            }
            case "eliminated" -> api.isEliminated(uuid);
            case "shop-enabled" -> api.isShopEnabled();
            case "entries" -> api.getShopEntryIds();
            case "entry" -> api.getShopEntry(words[2]);
            case "buy" -> api.purchaseShopEntry(online(words[2]), words[3]);
            default -> throw new IllegalArgumentException("unknown api call " + words[1]);
        };
        settle();
        if (result instanceof CompletableFuture<?> future) {
            result = !future.isDone() ? "pending" : future.isCompletedExceptionally() ? "failed" : Objects.requireNonNullElse(future.join(), "done");
        }
        server.print("[api] " + result);
    }
}
