/*
 * Bootstraps the lifesteal plugin: on enable it loads configuration, starts SQL storage, then
 * builds the services in dependency order and exposes them through the Bukkit services manager,
 * PlaceholderAPI, event listeners and a Brigadier command. The services share the PluginConfig
 * snapshot held here, and reloadPluginConfig builds a new snapshot and pushes it to them.
 * onDisable only tears down what was created, so it tolerates a failed start.
 */
package dev.astra.lifesteal;

import dev.astra.lifesteal.api.AstraLifestealApi;
import dev.astra.lifesteal.api.AstraLifestealApiImpl;
import dev.astra.lifesteal.command.LifestealCommand;
import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.listener.LifestealListener;
import dev.astra.lifesteal.message.Messages;
import dev.astra.lifesteal.placeholder.AstraLifestealExpansion;
import dev.astra.lifesteal.recipe.RecipeListener;
import dev.astra.lifesteal.recipe.RecipeService;
import dev.astra.lifesteal.service.AntiExploitService;
import dev.astra.lifesteal.service.EliminationService;
import dev.astra.lifesteal.service.HeartService;
import dev.astra.lifesteal.service.ItemService;
import dev.astra.lifesteal.shop.ShopListener;
import dev.astra.lifesteal.shop.ShopService;
import dev.astra.lifesteal.storage.SqlStorage;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class AstraLifestealPlugin extends JavaPlugin {
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private PluginConfig pluginConfig;
    private Messages messages;
    private SqlStorage storage;
    private HeartService heartService;
    private EliminationService eliminationService;
    private ItemService itemService;
    private AntiExploitService antiExploitService;
    private ShopService shopService;
    private RecipeService recipeService;
    private AstraLifestealExpansion placeholderExpansion;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so PluginConfig.load below has
        // a file to read.
        saveDefaultConfig();
        pluginConfig = PluginConfig.load(this);
        messages = new Messages(this);
        storage = new SqlStorage(this, pluginConfig);
        try {
            storage.start();
        } catch (RuntimeException exception) {
            getLogger().severe("Failed to start storage: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Construction order matters: HeartService and ItemService take EliminationService, and
        // ItemService also takes HeartService.
        eliminationService = new EliminationService(this, pluginConfig, storage);
        heartService = new HeartService(this, pluginConfig, storage, eliminationService);
        itemService = new ItemService(this, pluginConfig, heartService, eliminationService);
        antiExploitService = new AntiExploitService(this, pluginConfig, storage);
        shopService = new ShopService(this, heartService, eliminationService);
        // Shop entries are loaded before the API is registered, so API callers see them from the
        // start.
        shopService.load();
        recipeService = new RecipeService(this, itemService);
        recipeService.loadAndRegister();

        getServer().getServicesManager().register(AstraLifestealApi.class, new AstraLifestealApiImpl(heartService, eliminationService, shopService), this, ServicePriority.Normal);

        // The expansion is created only if PlaceholderAPI is enabled at this moment; otherwise the
        // field stays null and onDisable skips it.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            placeholderExpansion = new AstraLifestealExpansion(this, heartService, eliminationService, shopService);
            placeholderExpansion.register();
        }

        getServer().getPluginManager().registerEvents(new LifestealListener(this, heartService, eliminationService, itemService, antiExploitService), this);
        getServer().getPluginManager().registerEvents(new ShopListener(this, shopService), this);
        getServer().getPluginManager().registerEvents(new RecipeListener(this, recipeService), this);

        LifestealCommand executor = new LifestealCommand(this, pluginConfig, heartService, eliminationService, itemService, shopService, recipeService);
        // Each time this COMMANDS handler runs, it registers a freshly built tree from
        // executor.create() with the aliases ls and aslifesteal.
        this.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands registrar = event.registrar();
            registrar.register(executor.create().build(), "Astra Lifesteal admin and player commands.", List.of("ls", "aslifesteal"));
        });
    }

    @Override
    public void onDisable() {
        // The null checks below cover the early return in onEnable after a storage failure.
        getServer().getServicesManager().unregisterAll(this);
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
        if (recipeService != null) {
            recipeService.unregisterRecipes();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * Requires a successful onEnable, since it dereferences every service. Storage keeps the
     * config it was built with; only the services listed here receive the new snapshot.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        pluginConfig = PluginConfig.load(this);
        eliminationService.updateConfig(pluginConfig);
        heartService.updateConfig(pluginConfig);
        itemService.updateConfig(pluginConfig);
        antiExploitService.updateConfig(pluginConfig);
        messages.reload();
        // Shop entries and recipes are reloaded last, after the services already hold the new
        // config.
        shopService.load();
        recipeService.loadAndRegister();
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }

    /**
     * Returns the current snapshot, which a reload replaces, so a caller holding it across a
     * reload keeps the old values.
     */
    public PluginConfig pluginConfig() {
        return pluginConfig;
    }

    public Messages messages() {
        return messages;
    }

    public HeartService heartService() {
        return heartService;
    }

    public ShopService shopService() {
        return shopService;
    }

    public RecipeService recipeService() {
        return recipeService;
    }
}
