/*
 * Runs a shop where players pay hearts for entries loaded from shop.yml into an ordered map keyed
 * by lowercase id, and draws those entries into a chest inventory for buyers or into an editor
 * view. A purchase first runs synchronous checks on shop state, entry state and permission, then
 * takes a per-player lock and fetches the profile asynchronously. It then checks the balance
 * against a floor, deducts hearts and dispatches the entry's console commands on the global region
 * scheduler. Every editor change rewrites the whole file, and load must run before any save
 * because save uses the file and config that load sets. Inventory items carry persistent-data tags
 * that idFrom, isEditorItem and actionFrom read back from clicked items.
 */
package dev.astra.lifesteal.shop;

import dev.astra.lifesteal.AstraLifestealPlugin;
import dev.astra.lifesteal.model.PlayerProfile;
import dev.astra.lifesteal.service.EliminationService;
import dev.astra.lifesteal.service.HeartService;
import dev.astra.lifesteal.util.ItemComponents;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class ShopService {
    private final AstraLifestealPlugin plugin;
    private final HeartService heartService;
    private final EliminationService eliminationService;
    private final NamespacedKey entryKey;
    private final NamespacedKey editorKey;
    private final NamespacedKey actionKey;
    /**
     * UUIDs of players with a purchase in flight; a concurrent set because the release in
     * whenComplete can run on whatever thread completes the profile or removal future.
     */
    private final Set<UUID> purchasing = ConcurrentHashMap.newKeySet();
    /**
     * Keys are lowercased ids while each ShopEntry keeps its original-case id; insertion order
     * decides save order and drawing order, so when two entries share a slot the later one's icon
     * wins.
     */
    private final Map<String, ShopEntry> entries = new LinkedHashMap<>();
    /**
     * Null until load runs; save depends on this and on shopConfig below.
     */
    private File shopFile;
    private YamlConfiguration shopConfig;

    public ShopService(AstraLifestealPlugin plugin, HeartService heartService, EliminationService eliminationService) {
        this.plugin = plugin;
        this.heartService = heartService;
        this.eliminationService = eliminationService;
        // The three keys tag inventory items so click handling can recover the entry id, whether
        // the item came from the editor view, and a filler action.
        this.entryKey = new NamespacedKey(plugin, "shop_entry");
        this.editorKey = new NamespacedKey(plugin, "shop_editor");
        this.actionKey = new NamespacedKey(plugin, "shop_action");
    }

    /**
     * Copies the bundled default file only when none exists, then rebuilds the map from scratch;
     * an id whose value is not a section is skipped, and ids that differ only by case collapse to
     * the last one read.
     */
    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        this.shopFile = new File(plugin.getDataFolder(), "shop.yml");
        if (!shopFile.exists()) {
            plugin.saveResource("shop.yml", false);
        }
        this.shopConfig = YamlConfiguration.loadConfiguration(shopFile);
        // Clearing before reading makes a reload drop entries removed from the file; if the file
        // has no entries section, the shop ends up empty.
        entries.clear();
        ConfigurationSection section = shopConfig.getConfigurationSection("entries");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ShopEntry entry = readEntry(id, section.getConfigurationSection(id));
            if (entry != null) {
                entries.put(id.toLowerCase(Locale.ROOT), entry);
            }
        }
    }

    /**
     * Writes under each entry's original-case id; an IOException surfaces as a RuntimeException
     * after the in-memory change has already been applied by the caller.
     */
    public void save() {
        // Wiping the whole section first is what removes deleted entries from disk; without it
        // their old keys would survive in the loaded config.
        shopConfig.set("entries", null);
        for (ShopEntry entry : entries.values()) {
            String path = "entries." + entry.id();
            shopConfig.set(path + ".enabled", entry.enabled());
            shopConfig.set(path + ".slot", entry.slot());
            shopConfig.set(path + ".price", entry.price());
            shopConfig.set(path + ".permission", entry.permission());
            shopConfig.set(path + ".icon.material", entry.material().name());
            shopConfig.set(path + ".icon.name", entry.name());
            shopConfig.set(path + ".icon.lore", entry.lore());
            shopConfig.set(path + ".icon.enchanted", entry.enchanted());
            shopConfig.set(path + ".commands", entry.commands());
        }
        try {
            shopConfig.save(shopFile);
        } catch (IOException exception) {
            throw new RuntimeException("Could not save shop.yml", exception);
        }
    }

    /**
     * Entries are drawn whether enabled or not; enabled state only affects the icon text and the
     * purchase check.
     */
    public void openShop(Player player) {
        if (!enabled()) {
            plugin.messages().send(player, "shop.disabled");
            return;
        }
        // The holder is built before the inventory and attached afterwards, because
        // createInventory needs the holder and the holder needs the result; the false flag marks
        // the buyer view.
        ShopInventoryHolder holder = new ShopInventoryHolder(false);
        Inventory inventory = Bukkit.createInventory(holder, rows() * 9,
                title("shop.title", "<dark_red>Heart Shop"));
        holder.inventory(inventory);
        // Filler goes in first so entry icons overwrite it; an entry whose slot falls outside the
        // size, such as 30 with 3 rows (27 slots), is silently left out.
        applyFiller(inventory, false);
        for (ShopEntry entry : entries.values()) {
            if (entry.slot() >= 0 && entry.slot() < inventory.getSize()) {
                inventory.setItem(entry.slot(), icon(entry, false));
            }
        }
        player.openInventory(inventory);
    }

    /**
     * Unlike openShop it does not check the shop's enabled flag, so entries can be edited while
     * the shop is off.
     */
    public void openEditor(Player player) {
        ShopInventoryHolder holder = new ShopInventoryHolder(true);
        Inventory inventory = Bukkit.createInventory(holder, rows() * 9,
                title("shop.editor-title", "<dark_red>Heart Shop Editor"));
        holder.inventory(inventory);
        applyFiller(inventory, true);
        for (ShopEntry entry : entries.values()) {
            if (entry.slot() >= 0 && entry.slot() < inventory.getSize()) {
                inventory.setItem(entry.slot(), icon(entry, true));
            }
        }
        player.openInventory(inventory);
    }

    /**
     * Picks the lowest free entry_N by counting up from 1, so with entry_1 and entry_3 present it
     * returns entry_2.
     */
    public ShopEntry createDefault(Player player) {
        String base = "entry";
        int index = 1;
        while (entries.containsKey((base + "_" + index).toLowerCase(Locale.ROOT))) {
            index++;
        }
        return create(base + "_" + index, player);
    }

    /**
     * Cheap synchronous checks run before the lock is taken, in a fixed order, so a disabled shop
     * reports SHOP_DISABLED even for an unknown id.
     */
    public CompletableFuture<ShopPurchaseResult> purchase(Player player, String entryId) {
        String key = entryId.toLowerCase(Locale.ROOT);
        ShopEntry entry = entries.get(key);
        if (!enabled()) return CompletableFuture.completedFuture(ShopPurchaseResult.SHOP_DISABLED);
        if (entry == null) return CompletableFuture.completedFuture(ShopPurchaseResult.INVALID_ENTRY);
        if (!entry.enabled()) return CompletableFuture.completedFuture(ShopPurchaseResult.ENTRY_DISABLED);
        if (!entry.permission().isBlank() && !player.hasPermission(entry.permission())) {
            return CompletableFuture.completedFuture(ShopPurchaseResult.NO_PERMISSION);
        }
        // add returns false when the player already holds the lock, which turns a second
        // concurrent click into ALREADY_PURCHASING instead of a double charge.
        if (!purchasing.add(player.getUniqueId())) {
            return CompletableFuture.completedFuture(ShopPurchaseResult.ALREADY_PURCHASING);
        }
        // whenComplete releases the lock on success, failure or an exceptional completion; an
        // exception still reaches the caller through the returned future.
        return heartService.getProfile(player.getUniqueId())
                .thenCompose(profile -> validateAndDeduct(player, entry, profile))
                .whenComplete((ignored, throwable) -> purchasing.remove(player.getUniqueId()));
    }

    /**
     * All checks read the profile snapshot fetched in purchase; the hearts after removal come from
     * the profile that removeHearts returns, not from this snapshot.
     */
    private CompletableFuture<ShopPurchaseResult> validateAndDeduct(Player player, ShopEntry entry,
                                                                    PlayerProfile profile) {
        if (profile == null) return CompletableFuture.completedFuture(ShopPurchaseResult.NO_PROFILE);
        // With decimals disallowed, a fractional price such as 1.5 (floor 1.0 differs) is treated
        // as an invalid entry rather than charged.
        if (!plugin.pluginConfig().allowDecimals() && Math.floor(entry.price()) != entry.price()) {
            return CompletableFuture.completedFuture(ShopPurchaseResult.INVALID_ENTRY);
        }
        if (profile.eliminated() && !plugin.getConfig().getBoolean("shop.allow-eliminated-players", false)) {
            return CompletableFuture.completedFuture(ShopPurchaseResult.ELIMINATED);
        }
        if (profile.hearts() < entry.price()) {
            return CompletableFuture.completedFuture(ShopPurchaseResult.INSUFFICIENT_HEARTS);
        }
        double after = profile.hearts() - entry.price();
        // The floor applies to the balance left after paying: with 10 hearts, price 4 and floor 7,
        // after is 6, so the purchase is refused.
        if (after < purchaseFloor()) {
            return CompletableFuture.completedFuture(ShopPurchaseResult.BELOW_SHOP_FLOOR);
        }
        return heartService.removeHearts(player.getUniqueId(), entry.price(), "SHOP_PURCHASE:" + entry.id(),
                        player.getUniqueId())
                .thenCompose(updated -> runCommands(player, entry, profile.hearts(), updated.hearts()));
    }

    /**
     * Commands run as the console on the global region scheduler, and the returned future
     * completes from inside that task; an entry with no commands completes with SUCCESS straight
     * away.
     */
    private CompletableFuture<ShopPurchaseResult> runCommands(Player player, ShopEntry entry, double before,
                                                              double after) {
        CompletableFuture<ShopPurchaseResult> future = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            for (String command : entry.commands()) {
                // Placeholders are plain text substitutions into the raw command string; prices
                // and heart counts use the same formatting as the icons.
                String rendered = command
                        .replace("{player}", player.getName())
                        .replace("{uuid}", player.getUniqueId().toString())
                        .replace("{price}", hearts(entry.price()))
                        .replace("{hearts_before}", hearts(before))
                        .replace("{hearts_after}", hearts(after))
                        .replace("{entry}", entry.id());
                boolean dispatched;
                try {
                    // A false return and a thrown RuntimeException both count as a failed
                    // dispatch.
                    dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rendered);
                } catch (RuntimeException exception) {
                    dispatched = false;
                }
                // Stops at the first command that is not dispatched or throws. Commands before it
                // have already run, and the hearts stay deducted.
                if (!dispatched) {
                    plugin.getLogger().warning("Shop command failed for entry " + entry.id() + ": " + rendered);
                    future.complete(ShopPurchaseResult.COMMAND_FAILED);
                    return;
                }
            }
            future.complete(ShopPurchaseResult.SUCCESS);
        });
        return future;
    }

    /**
     * Only SUCCESS and INSUFFICIENT_HEARTS read the entry, for its id and price; ENTRY_DISABLED
     * and INVALID_ENTRY share one message.
     */
    public void handlePurchaseMessage(Player player, ShopEntry entry, ShopPurchaseResult result) {
        switch (result) {
            case SUCCESS -> plugin.messages().send(player, "shop.purchase-success",
                    Map.of("entry", entry.id(), "price", hearts(entry.price())));
            case INSUFFICIENT_HEARTS -> plugin.messages().send(player, "shop.insufficient-hearts",
                    Map.of("price", hearts(entry.price())));
            case NO_PERMISSION -> plugin.messages().send(player, "shop.no-permission");
            case ELIMINATED -> plugin.messages().send(player, "shop.eliminated");
            case BELOW_SHOP_FLOOR -> plugin.messages().send(player, "shop.below-floor");
            case ALREADY_PURCHASING -> plugin.messages().send(player, "shop.already-purchasing");
            case ENTRY_DISABLED, INVALID_ENTRY -> plugin.messages().send(player, "shop.entry-invalid");
            case NO_PROFILE -> plugin.messages().send(player, "shop.no-profile");
            case COMMAND_FAILED -> plugin.messages().send(player, "shop.command-failed");
            case SHOP_DISABLED -> plugin.messages().send(player, "shop.disabled");
        }
    }

    /**
     * Lookups are case-insensitive because every map key is lowercased.
     */
    public Optional<ShopEntry> entry(String id) {
        return Optional.ofNullable(entries.get(id.toLowerCase(Locale.ROOT)));
    }

    public Optional<ShopEntryView> entryView(String id) {
        return entry(id).map(ShopEntry::view);
    }

    /**
     * Returns original-case ids in map order, as an unmodifiable list.
     */
    public Collection<String> entryIds() {
        return entries.values().stream().map(ShopEntry::id).toList();
    }

    public Collection<ShopEntryView> entryViews() {
        return entries.values().stream().map(ShopEntry::view).toList();
    }

    public int enabledEntryCount() {
        return (int) entries.values().stream().filter(ShopEntry::enabled).count();
    }

    /**
     * Read from the live config on each call, defaulting to true when the key is absent.
     */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("shop.enabled", true);
    }

    /**
     * Takes the icon material and display name from the player's main-hand item when there is one;
     * a null player or an empty hand keeps the ShopEntry defaults. An existing id that matches
     * case-insensitively is replaced, and the file is saved immediately.
     */
    public ShopEntry create(String id, Player player) {
        ShopEntry entry = new ShopEntry(id);
        entry.slot(firstFreeSlot());
        ItemStack hand = player == null ? null : player.getInventory().getItemInMainHand();
        if (hand != null && hand.getType() != Material.AIR) {
            entry.material(hand.getType());
            if (hand.hasItemMeta() && hand.getItemMeta().hasDisplayName()) {
                // The display name is serialized back into MiniMessage text so it passes through
                // the same parsing as configured names.
                entry.name(plugin.miniMessage().serialize(hand.getItemMeta().displayName()));
            }
        }
        entries.put(id.toLowerCase(Locale.ROOT), entry);
        save();
        return entry;
    }

    /**
     * Saves only when something was actually removed.
     */
    public boolean delete(String id) {
        boolean removed = entries.remove(id.toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    /**
     * The price is stored as given; a fractional price is rejected later, at purchase time, if
     * decimals are disallowed.
     */
    public boolean setPrice(String id, double price) {
        return mutate(id, entry -> entry.price(price));
    }

    /**
     * No range check here; an out-of-range slot just keeps the entry from being drawn.
     */
    public boolean setSlot(String id, int slot) {
        return mutate(id, entry -> entry.slot(slot));
    }

    public boolean setPermission(String id, String permission) {
        return mutate(id, entry -> entry.permission(permission));
    }

    public boolean setName(String id, String name) {
        return mutate(id, entry -> entry.name(name));
    }

    public boolean toggle(String id) {
        return mutate(id, entry -> entry.enabled(!entry.enabled()));
    }

    public boolean addCommand(String id, String command) {
        return mutate(id, entry -> entry.commands().add(command));
    }

    /**
     * Replaces the whole command list with one command, or leaves it empty when the text is blank.
     */
    public boolean setCommand(String id, String command) {
        return mutate(id, entry -> {
            entry.commands().clear();
            if (!command.isBlank()) {
                entry.commands().add(command);
            }
        });
    }

    /**
     * The int overload of remove deletes by position; an out-of-range index changes nothing, yet
     * the call still returns true and saves.
     */
    public boolean removeCommand(String id, int index) {
        return mutate(id, entry -> {
            if (index >= 0 && index < entry.commands().size()) {
                entry.commands().remove(index);
            }
        });
    }

    /**
     * Changes the entry in place, then saves; an unknown id returns false without touching the
     * file.
     */
    private boolean mutate(String id, Consumer<ShopEntry> consumer) {
        ShopEntry entry = entries.get(id.toLowerCase(Locale.ROOT));
        if (entry == null) {
            return false;
        }
        consumer.accept(entry);
        save();
        return true;
    }

    /**
     * Missing keys fall back to: disabled, slot 0, price 1, no permission, a CHEST icon (also used
     * for an unknown material), and a gold name of the raw id; lore and commands read as empty
     * lists when absent.
     */
    private ShopEntry readEntry(String id, ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        ShopEntry entry = new ShopEntry(id);
        entry.enabled(section.getBoolean("enabled", false));
        entry.slot(section.getInt("slot", 0));
        entry.price(section.getDouble("price", 1D));
        entry.permission(section.getString("permission", ""));
        Material material = Material.matchMaterial(section.getString("icon.material", "CHEST"));
        entry.material(material == null ? Material.CHEST : material);
        entry.name(section.getString("icon.name", "<gold>" + id));
        entry.lore(section.getStringList("icon.lore"));
        entry.enchanted(section.getBoolean("icon.enchanted", false));
        entry.commands(section.getStringList("commands"));
        return entry;
    }

    /**
     * Placeholders are substituted before MiniMessage parsing, so tags inside values such as the
     * status text get rendered. The entry-id tag is written on every icon, while the editor flag
     * goes only on editor icons, which lets click handling tell the two views apart.
     */
    private ItemStack icon(ShopEntry entry, boolean editor) {
        ItemStack item = new ItemStack(entry.material());
        item.editMeta(meta -> {
            Map<String, String> placeholders = Map.of(
                    "price", hearts(entry.price()),
                    "entry", entry.id(),
                    "status", entry.enabled() ? "<green>Enabled" : "<red>Disabled",
                    "permission", entry.permission().isBlank() ? "<dark_gray>None" : "<white>" + entry.permission(),
                    "command", commandSummary(entry)
            );
            meta.displayName(ItemComponents.noDefaultItalics(plugin.miniMessage().deserialize(
                    replace(entry.name(), placeholders))));
            ArrayList<Component> lore = new ArrayList<>(entry.lore().stream()
                    .map(line -> plugin.miniMessage().deserialize(replace(line, placeholders)))
                    .map(ItemComponents::noDefaultItalics)
                    .toList());
            if (editor) {
                lore.add(Component.empty());
                lore.add(itemText("<dark_gray>Entry settings"));
                // These fixed editor lines substitute their single placeholder directly rather
                // than through replace.
                lore.add(itemText("<gray>Status: {status}".replace("{status}", placeholders.get("status"))));
                lore.add(itemText("<gray>Permission: {permission}".replace("{permission}",
                        placeholders.get("permission"))));
                lore.add(itemText("<gray>Price: <red>{price}</red>".replace("{price}", placeholders.get("price"))));
                lore.add(itemText("<gray>Command: {command}".replace("{command}", placeholders.get("command"))));
                lore.add(Component.empty());
                lore.add(itemText("<dark_gray>Editor actions"));
                lore.add(itemText("<gray>Left-click: <white>Toggle enabled</white>"));
                lore.add(itemText("<gray>Middle-click: <white>Set name</white>"));
                lore.add(itemText("<gray>Right-click: <white>Set price</white>"));
                // A keybind component renders the key each client has bound to swap-offhand,
                // rather than a fixed key name.
                lore.add(swapOffhandActionText());
                lore.add(itemText("<gray>Shift-left-click: <white>Set permission</white>"));
                lore.add(itemText("<gray>Shift-right-click: <white>Delete</white>"));
            }
            meta.lore(lore);
            if (entry.enchanted()) {
                // Only forces the glint on; no enchantment is added to the item.
                meta.setEnchantmentGlintOverride(true);
            }
            meta.getPersistentDataContainer().set(entryKey, PersistentDataType.STRING, entry.id());
            if (editor) {
                meta.getPersistentDataContainer().set(editorKey, PersistentDataType.BYTE, (byte) 1);
            }
        });
        return item;
    }

    /**
     * Fills every slot, and icons are placed over it afterwards. Editor filler is tagged with the
     * create action and the editor flag so that clicking an empty slot can create an entry there.
     * Buyer filler gets its tooltip hidden.
     */
    private void applyFiller(Inventory inventory, boolean editor) {
        if (!plugin.getConfig().getBoolean("shop.filler.enabled", true)) {
            return;
        }
        Material material = Material.matchMaterial(plugin.getConfig().getString("shop.filler.material",
                "BLACK_STAINED_GLASS_PANE"));
        // An unknown material name in config falls back to black glass rather than failing.
        ItemStack filler = new ItemStack(material == null ? Material.BLACK_STAINED_GLASS_PANE : material);
        filler.editMeta(meta -> {
            if (editor) {
                meta.displayName(itemText("<gray>Click to create a shop entry here."));
                meta.lore(List.of(itemText("<dark_gray>Uses the item in your hand as the icon.")));
                meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "create");
                meta.getPersistentDataContainer().set(editorKey, PersistentDataType.BYTE, (byte) 1);
            } else {
                meta.displayName(itemText(plugin.getConfig().getString("shop.filler.name", " ")));
            }
        });
        if (!editor) {
            filler.setData(DataComponentTypes.TOOLTIP_DISPLAY,
                    TooltipDisplay.tooltipDisplay().hideTooltip(true));
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    /**
     * Clamps the configured row count to the chest range of 1 to 6, so 0 gives 1 and 8 gives 6,
     * and the inventory size is always a multiple of 9 up to 54.
     */
    private int rows() {
        return Math.max(1, Math.min(6, plugin.getConfig().getInt("shop.rows", 3)));
    }

    /**
     * A shop-specific floor overrides the plugin-wide minimum hearts; without it the global
     * minimum applies.
     */
    private double purchaseFloor() {
        return plugin.getConfig().getDouble("shop.minimum-hearts-after-purchase", plugin.pluginConfig().minimumHearts());
    }

    private Component title(String path, String fallback) {
        return plugin.miniMessage().deserialize(plugin.getConfig().getString(path, fallback));
    }

    private Component itemText(String input) {
        return ItemComponents.noDefaultItalics(plugin.miniMessage().deserialize(input));
    }

    private Component swapOffhandActionText() {
        return ItemComponents.noDefaultItalics(Component.text()
                .append(Component.keybind("key.swapOffhand").color(NamedTextColor.WHITE))
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(Component.text("Set command", NamedTextColor.WHITE))
                .build());
    }

    /**
     * Returns the lowest index within the current size that no entry uses; when every slot is
     * taken it returns 0, sharing that slot with whatever is already there.
     */
    private int firstFreeSlot() {
        Set<Integer> used = new HashSet<>();
        entries.values().forEach(entry -> used.add(entry.slot()));
        int max = rows() * 9;
        for (int i = 0; i < max; i++) {
            if (!used.contains(i)) return i;
        }
        return 0;
    }

    /**
     * Null for items without meta or without the tag, which includes filler panes.
     */
    public String idFrom(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(entryKey, PersistentDataType.STRING);
    }

    public boolean isEditorItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        Byte value = item.getItemMeta().getPersistentDataContainer().get(editorKey, PersistentDataType.BYTE);
        // Only the byte value 1 counts; a missing tag yields null and false.
        return value != null && value == 1;
    }

    /**
     * Only editor filler carries an action, namely create.
     */
    public String actionFrom(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    /**
     * Replaces each placeholder in turn over the running result; the iteration order of a Map.of
     * map is unspecified.
     */
    private String replace(String input, Map<String, String> placeholders) {
        String output = input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return output;
    }

    /**
     * Whole numbers print without decimals and others with two, using Locale.ROOT for a dot
     * separator: 3.0 gives "3", 2.5 gives "2.50".
     */
    private String hearts(double value) {
        if (Math.floor(value) == value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Shows only the first command plus a count of the rest, so three commands give the first
     * followed by "(+2 more)".
     */
    private String commandSummary(ShopEntry entry) {
        if (entry.commands().isEmpty()) {
            return "<dark_gray>None";
        }
        String first = entry.commands().getFirst();
        if (entry.commands().size() == 1) {
            return "<white>" + first;
        }
        return "<white>" + first + " <dark_gray>(+" + (entry.commands().size() - 1) + " more)";
    }
}
