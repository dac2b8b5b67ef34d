/*
 * Builds the `/lifesteal` Brigadier command tree and turns each parsed subcommand into a call on
 * the heart, elimination, item, shop or recipe service. Every node's permission check goes through
 * `has`, where the `astra.lifesteal.admin` node stands in for any specific node. Heart changes and
 * revives are asynchronous: handlers start the service call, return 1 straight away, and send the
 * reply when the returned future completes. Inventory changes that follow an asynchronous step are
 * moved back onto the server scheduler. Argument nodes are built by factory methods, and small
 * reader methods pull values out of the context by the same names.
 */
package dev.astra.lifesteal.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.astra.lifesteal.AstraLifestealPlugin;
import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.model.PlayerProfile;
import dev.astra.lifesteal.recipe.RecipeService;
import dev.astra.lifesteal.service.EliminationService;
import dev.astra.lifesteal.service.HeartService;
import dev.astra.lifesteal.service.ItemService;
import dev.astra.lifesteal.shop.ShopService;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class LifestealCommand {
    private final AstraLifestealPlugin plugin;
    private final HeartService heartService;
    private final EliminationService eliminationService;
    private final ItemService itemService;
    private final ShopService shopService;
    private final RecipeService recipeService;

    /**
     * Only stores the services and the plugin; no command nodes exist until `create()` is called.
     */
    public LifestealCommand(AstraLifestealPlugin plugin, PluginConfig config, HeartService heartService,
                            EliminationService eliminationService, ItemService itemService, ShopService shopService,
                            RecipeService recipeService) {
        this.plugin = plugin;
        this.heartService = heartService;
        this.eliminationService = eliminationService;
        this.itemService = itemService;
        this.shopService = shopService;
        this.recipeService = recipeService;
    }

    /**
     * Assembles and returns the whole tree; the caller registers it. Running bare `/lifesteal`
     * with no subcommand falls through to the root's `executes` and shows the help message.
     */
    public LiteralArgumentBuilder<CommandSourceStack> create() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("lifesteal")
                .executes(context -> help(context.getSource().getSender()));
        LiteralArgumentBuilder<CommandSourceStack> hearts = Commands.literal("hearts");
        // Each heart subcommand hides behind its own permission node. Brigadier leaves a node
        // unparsable for a source whose requirement fails, so the player and amount arguments
        // below it are never reached.
        hearts.then(Commands.literal("get").requires(source -> has(source, "astra.lifesteal.command.hearts.get"))
                .then(playerArgument().executes(context -> heartsGet(context.getSource().getSender(), player(context)))));
        hearts.then(Commands.literal("set").requires(source -> has(source, "astra.lifesteal.command.hearts.set"))
                .then(playerArgument().then(amountArgument().executes(context -> heartsSet(context.getSource().getSender(), player(context), amount(context))))));
        hearts.then(Commands.literal("add").requires(source -> has(source, "astra.lifesteal.command.hearts.add"))
                .then(playerArgument().then(amountArgument().executes(context -> heartsAdd(context.getSource().getSender(), player(context), amount(context))))));
        hearts.then(Commands.literal("remove").requires(source -> has(source, "astra.lifesteal.command.hearts.remove"))
                .then(playerArgument().then(amountArgument().executes(context -> heartsRemove(context.getSource().getSender(), player(context), amount(context))))));
        root.then(hearts);
        root.then(Commands.literal("eliminate").requires(source -> has(source, "astra.lifesteal.command.eliminate"))
                .then(playerArgument().executes(context -> eliminate(context.getSource().getSender(), player(context)))));
        root.then(Commands.literal("revive").requires(source -> has(source, "astra.lifesteal.command.revive"))
                .then(playerArgument().executes(context -> revive(context.getSource().getSender(), player(context)))));
        // `withdraw` and `reviveitem` carry no `requires`, so any sender can run them. Their
        // handlers do their own checks: player-only, config flags and, for `reviveitem`, a held
        // beacon.
        root.then(Commands.literal("withdraw").then(amountArgument().executes(context -> withdraw(context.getSource().getSender(), amount(context)))));
        root.then(Commands.literal("reviveitem").then(playerArgument().executes(context -> reviveItem(context.getSource().getSender(), player(context)))));
        // The amount here is an integer item count with a minimum of 1. It is a different argument
        // type from the double heart amount used elsewhere, even though both are named "amount".
        root.then(Commands.literal("item").then(Commands.literal("give").requires(source -> has(source, "astra.lifesteal.item.give"))
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            builder.suggest("revive_beacon");
                            builder.suggest("heart");
                            return builder.buildFuture();
                        })
                        .then(playerArgument().then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(context -> itemGive(context.getSource().getSender(),
                                        StringArgumentType.getString(context, "type"),
                                        player(context),
                                        IntegerArgumentType.getInteger(context, "amount"))))))));
        root.then(shopCommand());
        root.then(recipeCommand());
        root.then(Commands.literal("reload").requires(source -> has(source, "astra.lifesteal.command.reload"))
                .executes(context -> reload(context.getSource().getSender())));
        return root;
    }


    private LiteralArgumentBuilder<CommandSourceStack> recipeCommand() {
        // The `recipe.admin` requirement on this parent node also applies to every child. A sender
        // needs it in addition to the per-child node, for example `recipe.reload`.
        LiteralArgumentBuilder<CommandSourceStack> recipe = Commands.literal("recipe")
                .requires(source -> has(source, "astra.lifesteal.recipe.admin"));
        recipe.then(Commands.literal("reload").requires(source -> has(source, "astra.lifesteal.recipe.reload"))
                .executes(context -> recipeReload(context.getSource().getSender())));
        recipe.then(Commands.literal("list").executes(context -> recipeList(context.getSource().getSender())));
        // `editor` with no recipe id opens the list view; with an id, it opens that recipe
        // directly. The two paths are handled by the two `recipeEditor` overloads.
        recipe.then(Commands.literal("editor")
                .executes(context -> recipeEditor(context.getSource().getSender()))
                .then(existingRecipeArgument().executes(context -> recipeEditor(context.getSource().getSender(), recipeId(context)))));
        recipe.then(Commands.literal("toggle").then(existingRecipeArgument().executes(context -> recipeToggle(context.getSource().getSender(), recipeId(context)))));
        // Saving also re-registers recipes, so `save` also does what `reload` does.
        recipe.then(Commands.literal("save").executes(context -> recipeSave(context.getSource().getSender())));
        return recipe;
    }

    private LiteralArgumentBuilder<CommandSourceStack> shopCommand() {
        // Because `shop.open` guards the parent, `reload` and the whole `editor` branch also need
        // `shop.open` on top of their own nodes.
        LiteralArgumentBuilder<CommandSourceStack> shop = Commands.literal("shop")
                .requires(source -> has(source, "astra.lifesteal.shop.open"))
                .executes(context -> openShop(context.getSource().getSender()));
        shop.then(Commands.literal("reload").requires(source -> has(source, "astra.lifesteal.shop.reload"))
                .executes(context -> shopReload(context.getSource().getSender())));
        LiteralArgumentBuilder<CommandSourceStack> editor = Commands.literal("editor")
                .requires(source -> has(source, "astra.lifesteal.shop.admin"))
                .executes(context -> openEditor(context.getSource().getSender()));
        // `create` takes a fresh id, so it uses the argument without suggestions. The other editor
        // actions suggest ids that already exist.
        editor.then(Commands.literal("create").then(entryIdArgument()
                .executes(context -> editorCreate(context.getSource().getSender(), entryId(context)))));
        editor.then(Commands.literal("delete").then(existingEntryArgument()
                .executes(context -> editorDelete(context.getSource().getSender(), entryId(context)))));
        editor.then(Commands.literal("setprice").then(existingEntryArgument().then(amountArgument()
                .executes(context -> editorSetPrice(context.getSource().getSender(), entryId(context), amount(context))))));
        // The parser rejects a slot outside 0 to 53 before `editorSetSlot` runs. For example, 54
        // fails at parse time and the service is never called.
        editor.then(Commands.literal("setslot").then(existingEntryArgument().then(Commands.argument("slot", IntegerArgumentType.integer(0, 53))
                .executes(context -> editorSetSlot(context.getSource().getSender(), entryId(context), IntegerArgumentType.getInteger(context, "slot"))))));
        editor.then(Commands.literal("setpermission").then(existingEntryArgument().then(Commands.argument("permission", StringArgumentType.word())
                .executes(context -> editorSetPermission(context.getSource().getSender(), entryId(context), StringArgumentType.getString(context, "permission"))))));
        editor.then(Commands.literal("setname").then(existingEntryArgument().then(Commands.argument("name", StringArgumentType.greedyString())
                .executes(context -> editorSetName(context.getSource().getSender(), entryId(context), StringArgumentType.getString(context, "name"))))));
        editor.then(Commands.literal("addcommand").then(existingEntryArgument().then(Commands.argument("command", StringArgumentType.greedyString())
                .executes(context -> editorAddCommand(context.getSource().getSender(), entryId(context), StringArgumentType.getString(context, "command"))))));
        // The index must be zero or more at parse time. Whether it points at an existing command
        // is left to `shopService.removeCommand`.
        editor.then(Commands.literal("removecommand").then(existingEntryArgument().then(Commands.argument("index", IntegerArgumentType.integer(0))
                .executes(context -> editorRemoveCommand(context.getSource().getSender(), entryId(context), IntegerArgumentType.getInteger(context, "index"))))));
        editor.then(Commands.literal("toggle").then(existingEntryArgument().executes(context -> editorToggle(context.getSource().getSender(), entryId(context)))));
        editor.then(Commands.literal("save").executes(context -> editorSave(context.getSource().getSender())));
        shop.then(editor);
        return shop;
    }

    /**
     * The argument is a single word, so names with spaces cannot be given. Suggestions list only
     * online players, but an offline name typed by hand is still accepted and resolved by
     * `player()`.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> playerArgument() {
        return Commands.argument("player", StringArgumentType.word())
                .suggests((context, builder) -> {
                    Bukkit.getOnlinePlayers().forEach(player -> builder.suggest(player.getName()));
                    return builder.buildFuture();
                });
    }

    private RequiredArgumentBuilder<CommandSourceStack, Double> amountArgument() {
        // The 0.01 minimum makes the parser reject zero and negative amounts. Heart set, add,
        // remove, withdraw and shop price handlers can therefore assume a positive value.
        return Commands.argument("amount", DoubleArgumentType.doubleArg(0.01));
    }

    private RequiredArgumentBuilder<CommandSourceStack, String> entryIdArgument() {
        return Commands.argument("entry", StringArgumentType.word());
    }

    /**
     * Suggestions are read from the shop's current ids each time completion is requested. Any word
     * is still accepted, so an id that does not exist reaches the service and comes back false.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> existingEntryArgument() {
        return Commands.argument("entry", StringArgumentType.word())
                .suggests((context, builder) -> {
                    shopService.entryIds().forEach(builder::suggest);
                    return builder.buildFuture();
                });
    }

    /**
     * Like the shop entry argument, but the suggestions come from the recipe service. Unknown ids
     * are caught by the handler, not the parser.
     */
    private RequiredArgumentBuilder<CommandSourceStack, String> existingRecipeArgument() {
        return Commands.argument("recipe", StringArgumentType.word())
                .suggests((context, builder) -> {
                    recipeService.recipeIds().forEach(builder::suggest);
                    return builder.buildFuture();
                });
    }

    private boolean has(CommandSourceStack source, String permission) {
        CommandSender sender = source.getSender();
        // The admin node acts as a wildcard over every specific node checked through here.
        return sender.hasPermission(permission) || sender.hasPermission("astra.lifesteal.admin");
    }

    /**
     * Every handler returns 1, including those that stop on a validation message. Brigadier
     * therefore always counts the command as having run once.
     */
    private int help(CommandSender sender) {
        plugin.messages().send(sender, "help");
        return 1;
    }

    private int heartsGet(CommandSender sender, OfflinePlayer target) {
        // The command returns before the profile is loaded. A null profile from the service is
        // reported as "no-profile", which is also what a name that never joined resolves to here.
        heartService.getProfile(target.getUniqueId()).thenAccept(profile -> {
            if (profile == null) {
                plugin.messages().send(sender, "no-profile");
                return;
            }
            // The count is formatted by `hearts()`, so 10.0 shows as "10" and 2.5 as "2.50".
            plugin.messages().send(sender, "hearts-get", Map.of("player", name(target), "hearts", hearts(profile.hearts())));
        });
        return 1;
    }

    private int heartsSet(CommandSender sender, OfflinePlayer target, double amount) {
        // The decimal check runs before any service call. With decimals off, `set 1.5` stops here,
        // while `set 2.0` passes.
        if (!validHeartAmount(sender, amount)) return 1;
        UUID actor = actor(sender);
        // The reason tag and the actor go to the heart service with the change. The actor is null
        // when the console runs the command.
        heartService.setHearts(target.getUniqueId(), amount, "ADMIN_SET", actor).thenAccept(profile -> {
            if (profile == null) {
                plugin.messages().send(sender, "no-profile");
                return;
            }
            plugin.messages().send(sender, "hearts-set", Map.of("player", name(target), "hearts", hearts(profile.hearts())));
        });
        return 1;
    }

    /**
     * Same flow as `heartsSet`, but it passes a delta to `addHearts` with the ADMIN_ADD tag. The
     * reply shows the resulting total, not the amount added.
     */
    private int heartsAdd(CommandSender sender, OfflinePlayer target, double amount) {
        if (!validHeartAmount(sender, amount)) return 1;
        UUID actor = actor(sender);
        heartService.addHearts(target.getUniqueId(), amount, "ADMIN_ADD", actor).thenAccept(profile -> {
            if (profile == null) {
                plugin.messages().send(sender, "no-profile");
                return;
            }
            plugin.messages().send(sender, "hearts-add", Map.of("player", name(target), "hearts", hearts(profile.hearts())));
        });
        return 1;
    }

    /**
     * Mirrors `heartsAdd` with `removeHearts` and the ADMIN_REMOVE tag. The reply again shows the
     * count left after the removal.
     */
    private int heartsRemove(CommandSender sender, OfflinePlayer target, double amount) {
        if (!validHeartAmount(sender, amount)) return 1;
        UUID actor = actor(sender);
        heartService.removeHearts(target.getUniqueId(), amount, "ADMIN_REMOVE", actor).thenAccept(profile -> {
            if (profile == null) {
                plugin.messages().send(sender, "no-profile");
                return;
            }
            plugin.messages().send(sender, "hearts-remove", Map.of("player", name(target), "hearts", hearts(profile.hearts())));
        });
        return 1;
    }

    private int eliminate(CommandSender sender, OfflinePlayer target) {
        // Any result of `eliminate` is not waited on. The confirmation below is sent as soon as
        // the call returns.
        eliminationService.eliminate(target.getUniqueId(), actor(sender), "Admin elimination");
        plugin.messages().send(sender, "eliminated", Map.of("player", name(target)));
        return 1;
    }

    private int revive(CommandSender sender, OfflinePlayer target) {
        // The reply is chained with `thenRun`, so it is sent only if the revive future completes
        // normally. If it completes with an exception, nothing is sent.
        eliminationService.revive(target.getUniqueId(), actor(sender))
                .thenRun(() -> plugin.messages().send(sender, "revived", Map.of("player", name(target))));
        return 1;
    }

    private int withdraw(CommandSender sender, double amount) {
        // Checks run in this order: decimals, then player-only, then the config flag. A console
        // sender with a fractional amount therefore gets "decimals-disabled" first.
        if (!validHeartAmount(sender, amount)) return 1;
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return 1;
        }
        if (!plugin.pluginConfig().withdrawEnabled()) {
            plugin.messages().send(sender, "withdraw-disabled");
            return 1;
        }
        // The profile must keep at least minimumHeartsAfterWithdraw. For example, with 10 hearts
        // and a minimum of 1, withdrawing 9 passes (10 - 9 = 1) but 9.5 is refused. The check
        // reads the cached count under the heart service's lock, together with the removal, so a
        // second withdraw or a kill in between sees the new count. A profile that is missing or
        // still loading gets the same refusal.
        synchronized (heartService) {
            PlayerProfile profile = heartService.getCachedProfile(player.getUniqueId()).orElse(null);
            if (profile == null || profile.hearts() - amount < plugin.pluginConfig().minimumHeartsAfterWithdraw()) {
                plugin.messages().send(sender, "withdraw-too-many");
                return 1;
            }
            // The WITHDRAW tag uses the player as both target and actor.
            heartService.removeHearts(player.getUniqueId(), amount, "WITHDRAW", player.getUniqueId())
                    .thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> {
                        player.getInventory().addItem(itemService.withdrawnHeart(amount, 1));
                        plugin.messages().send(player, "withdraw-success", Map.of("amount", hearts(amount)));
                    }));
        }
        return 1;
    }

    /**
     * The target name is resolved through `player()`, so an offline or never-seen name still
     * produces a UUID for `useReviveBeacon`.
     */
    private int reviveItem(CommandSender sender, OfflinePlayer target) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return 1;
        }
        // Holding a revive beacon is the only gate on this subcommand. One beacon is consumed at
        // once, so a second command sent before the revive completes finds none left; with a
        // single item left the amount drops to 0, which empties the slot. A failed revive gives
        // the beacon back.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!itemService.isType(item, "revive_beacon")) {
            plugin.messages().send(sender, "hold-revive-beacon");
            return 1;
        }
        item.setAmount(item.getAmount() - 1);
        // Every step after the beacon is taken runs asynchronously; the handler returns 1 at once.
        itemService.useReviveBeacon(player, target.getUniqueId())
                .thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.messages().send(sender, "revived", Map.of("player", name(target)));
                }))
                .exceptionally(throwable -> {
                    Bukkit.getScheduler().runTask(plugin, () -> player.getInventory().addItem(itemService.reviveBeacon(1)));
                    return null;
                });
        return 1;
    }

    private int itemGive(CommandSender sender, String rawType, OfflinePlayer rawTarget, int amount) {
        // The type is normalised by the item service before it is compared, so the comparisons
        // below use its normalised form.
        String type = itemService.normalizeType(rawType);
        // `getPlayer()` is null unless the target is online, so items can only be given to online
        // players.
        Player target = rawTarget.getPlayer();
        if (target == null) {
            plugin.messages().send(sender, "player-online-required");
            return 1;
        }
        if (type.equals("revive_beacon")) {
            target.getInventory().addItem(itemService.reviveBeacon(amount));
        } else if (type.equals("heart")) {
            // Unlike a withdrawn heart, whose worth is the withdrawn amount, a given heart is
            // worth the configured `hearts-worth` value (1.0 if unset). `amount` here is the stack
            // count. For example, `give heart Steve 3` adds three items, each worth the configured
            // value.
            target.getInventory().addItem(itemService.withdrawnHeart(plugin.getConfig().getDouble("items.withdrawn-heart.hearts-worth", 1.0), amount));
        } else {
            // Any type other than the two handled sends the usage line and gives nothing.
            plugin.messages().send(sender, "usage", Map.of("usage", "/lifesteal item give <revive_beacon|heart> <player> <amount>"));
            return 1;
        }
        plugin.messages().send(sender, "item-given", Map.of("amount", Integer.toString(amount), "type", type, "player", target.getName()));
        return 1;
    }

    private int reload(CommandSender sender) {
        // Reloads only the plugin config. Shop entries and recipes have their own reload
        // subcommands.
        plugin.reloadPluginConfig();
        plugin.messages().send(sender, "reload");
        return 1;
    }

    /**
     * Only a player can open the GUI; console senders get "player-only".
     */
    private int openShop(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return 1;
        }
        shopService.openShop(player);
        return 1;
    }

    private int openEditor(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return 1;
        }
        shopService.openEditor(player);
        return 1;
    }

    /**
     * `shopService.load()` runs before the confirmation, so the message follows the reload.
     */
    private int shopReload(CommandSender sender) {
        shopService.load();
        plugin.messages().send(sender, "shop.reloaded");
        return 1;
    }

    private int editorCreate(CommandSender sender, String id) {
        // A console sender passes null to `create`; how a null creator is handled is up to the
        // shop service.
        Player player = sender instanceof Player p ? p : null;
        shopService.create(id, player);
        plugin.messages().send(sender, "shop-editor.created", Map.of("entry", id));
        return 1;
    }

    private int editorDelete(CommandSender sender, String id) {
        // Each editor action reports a false result from the service as "shop-editor.missing",
        // whatever the reason for the false.
        if (!shopService.delete(id)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.deleted", Map.of("entry", id));
        return 1;
    }

    private int editorSetPrice(CommandSender sender, String id, double price) {
        // Prices go through the same decimal rule as heart amounts and are shown in the same
        // format. For example, a price of 3 shows as "3".
        if (!validHeartAmount(sender, price)) return 1;
        if (!shopService.setPrice(id, price)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.price-set", Map.of("entry", id, "price", hearts(price)));
        return 1;
    }

    /**
     * The slot range was already enforced by the argument, so false here is treated only as a
     * missing entry.
     */
    private int editorSetSlot(CommandSender sender, String id, int slot) {
        if (!shopService.setSlot(id, slot)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.slot-set", Map.of("entry", id, "slot", Integer.toString(slot)));
        return 1;
    }

    /**
     * The permission is a single word and is stored as given; nothing checks that the node exists.
     */
    private int editorSetPermission(CommandSender sender, String id, String permission) {
        if (!shopService.setPermission(id, permission)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.permission-set", Map.of("entry", id, "permission", permission));
        return 1;
    }

    /**
     * The greedy string takes the rest of the input, spaces included, as the name.
     */
    private int editorSetName(CommandSender sender, String id, String name) {
        if (!shopService.setName(id, name)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.name-set", Map.of("entry", id, "name", name));
        return 1;
    }

    /**
     * The command text is also greedy, so it must be the last argument. The reply does not echo
     * it.
     */
    private int editorAddCommand(CommandSender sender, String id, String command) {
        if (!shopService.addCommand(id, command)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.command-added", Map.of("entry", id));
        return 1;
    }

    /**
     * Removal is by position. For example, index 0 targets the first stored command.
     */
    private int editorRemoveCommand(CommandSender sender, String id, int index) {
        if (!shopService.removeCommand(id, index)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        plugin.messages().send(sender, "shop-editor.command-removed", Map.of("entry", id, "index", Integer.toString(index)));
        return 1;
    }

    private int editorToggle(CommandSender sender, String id) {
        if (!shopService.toggle(id)) {
            plugin.messages().send(sender, "shop-editor.missing");
            return 1;
        }
        // The state is read back after toggling so the reply shows the new value. If the entry
        // cannot be read, "false" is shown.
        String state = shopService.entry(id).map(entry -> Boolean.toString(entry.enabled())).orElse("false");
        plugin.messages().send(sender, "shop-editor.toggled", Map.of("entry", id, "state", state));
        return 1;
    }

    /**
     * Writes the current shop entries through `shopService.save()`; this subcommand has no other
     * effect.
     */
    private int editorSave(CommandSender sender) {
        shopService.save();
        plugin.messages().send(sender, "shop-editor.saved");
        return 1;
    }


    private int recipeReload(CommandSender sender) {
        // Reloads the recipe definitions and registers them again, then confirms.
        recipeService.loadAndRegister();
        plugin.messages().send(sender, "recipe.reloaded");
        return 1;
    }

    private int recipeList(CommandSender sender) {
        // Ids are joined with ", ", so an empty recipe set fills the placeholder with an empty
        // string.
        plugin.messages().send(sender, "recipe.listed", Map.of("recipes", String.join(", ", recipeService.recipeIds())));
        return 1;
    }

    /**
     * Opens the list view and confirms with a message. The overload with an id opens a single
     * recipe and sends nothing.
     */
    private int recipeEditor(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return 1;
        }
        recipeService.openList(player);
        plugin.messages().send(sender, "recipe.editor-opened");
        return 1;
    }

    /**
     * Passes the id on without checking it here; the argument's suggestions do not restrict what
     * is typed.
     */
    private int recipeEditor(CommandSender sender, String id) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "player-only");
            return 1;
        }
        recipeService.openEditor(player, id);
        return 1;
    }

    private int recipeToggle(CommandSender sender, String id) {
        // The toggle is a mutation that flips `enabled`; a false return from `mutate` means the id
        // was not found.
        if (!recipeService.mutate(id, recipe -> recipe.enabled(!recipe.enabled()))) {
            plugin.messages().send(sender, "recipe.missing");
            return 1;
        }
        // As with shop entries, the state is read back after the change, and "false" stands in if
        // the recipe cannot be read.
        plugin.messages().send(sender, "recipe.toggled", Map.of("recipe", id, "state", recipeService.recipe(id).map(r -> Boolean.toString(r.enabled())).orElse("false")));
        return 1;
    }

    private int recipeSave(CommandSender sender) {
        // `save` runs before `loadAndRegister`, so the registration that follows reads what was
        // just written.
        recipeService.save();
        recipeService.loadAndRegister();
        plugin.messages().send(sender, "recipe.saved");
        return 1;
    }

    private OfflinePlayer player(CommandContext<CommandSourceStack> context) {
        // Resolves the raw word to an `OfflinePlayer`. This path does not reject unknown names, so
        // checks against real data happen in the services.
        return Bukkit.getOfflinePlayer(StringArgumentType.getString(context, "player"));
    }

    /**
     * Reads the double argument named "amount"; only nodes built from `amountArgument()` should
     * call it.
     */
    private double amount(CommandContext<CommandSourceStack> context) {
        return DoubleArgumentType.getDouble(context, "amount");
    }

    /**
     * Reads the "entry" name that both the new-id and existing-id entry arguments use.
     */
    private String entryId(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "entry");
    }

    private String recipeId(CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "recipe");
    }

    /**
     * Console and other non-player senders give a null actor, which the heart and elimination
     * services receive as is.
     */
    private UUID actor(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    private String name(OfflinePlayer player) {
        String name = player.getName();
        // `getName()` can be null for a player the server has no name for, so the UUID string is
        // shown instead.
        return name == null ? player.getUniqueId().toString() : name;
    }

    private String hearts(double value) {
        // Whole values print without decimals, for example 7.0 becomes "7".
        if (Math.floor(value) == value) return Long.toString((long) value);
        // Other values get two decimals in `Locale.ROOT`, so the separator is always a dot. For
        // example, 2.5 becomes "2.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private boolean validHeartAmount(CommandSender sender, double amount) {
        // A value is fractional when its floor differs from it. With `allowDecimals` off, 0.5
        // fails here while 3.0 passes. With it on, every value passes.
        if (!plugin.pluginConfig().allowDecimals() && Math.floor(amount) != amount) {
            plugin.messages().send(sender, "decimals-disabled");
            return false;
        }
        return true;
    }
}
