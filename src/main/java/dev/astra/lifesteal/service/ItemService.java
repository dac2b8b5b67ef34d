/*
 * Builds withdrawn-heart and revive-beacon items, tags them in the item's persistent data
 * container, and later recognizes them by those tags. Using a withdrawn heart checks the profile
 * from HeartService: below the maximum it adds the tagged amount, and at the maximum it may heal
 * instead. Using a beacon hands off to EliminationService.revive. Item looks and heal settings are
 * read from plugin.getConfig() on each call, while heart limits come from the PluginConfig swapped
 * in by updateConfig.
 */
package dev.astra.lifesteal.service;

import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.util.ItemComponents;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemService {
    private final JavaPlugin plugin;
    private PluginConfig config;
    private final HeartService heartService;
    private final EliminationService eliminationService;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Holds the item kind as a string, either withdrawn_heart or revive_beacon. heartAmountKey
     * holds the double worth of a withdrawn heart.
     */
    private final NamespacedKey itemTypeKey;
    private final NamespacedKey heartAmountKey;

    public ItemService(JavaPlugin plugin, PluginConfig config, HeartService heartService, EliminationService eliminationService) {
        this.plugin = plugin;
        this.config = config;
        this.heartService = heartService;
        this.eliminationService = eliminationService;
        this.itemTypeKey = new NamespacedKey(plugin, "item_type");
        this.heartAmountKey = new NamespacedKey(plugin, "heart_amount");
    }

    public void updateConfig(PluginConfig config) {
        this.config = config;
    }

    /**
     * amount is the hearts the item is worth; stackSize is the number of items. An unknown
     * material name falls back to a nether star.
     */
    public ItemStack withdrawnHeart(double amount, int stackSize) {
        // Names and lore are MiniMessage text with default italics removed. A missing lore list
        // gives an item with no lore lines.
        Material material = Material.matchMaterial(plugin.getConfig().getString("items.withdrawn-heart.material", "NETHER_STAR"));
        ItemStack item = new ItemStack(material == null ? Material.NETHER_STAR : material, stackSize);
        item.editMeta(meta -> {
            meta.displayName(ItemComponents.noDefaultItalics(miniMessage.deserialize(plugin.getConfig()
                    .getString("items.withdrawn-heart.name", "<red>Withdrawn Heart"))));
            List<String> loreLines = plugin.getConfig().getStringList("items.withdrawn-heart.lore");
            meta.lore(loreLines.stream()
                    .map(miniMessage::deserialize)
                    .map(ItemComponents::noDefaultItalics)
                    .toList());
            meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, "withdrawn_heart");
            meta.getPersistentDataContainer().set(heartAmountKey, PersistentDataType.DOUBLE, amount);
        });
        return item;
    }

    /**
     * amount here is the stack size. No heart worth is stored on beacons.
     */
    public ItemStack reviveBeacon(int amount) {
        Material material = Material.matchMaterial(plugin.getConfig().getString("items.revive-beacon.material", "BEACON"));
        ItemStack item = new ItemStack(material == null ? Material.BEACON : material, amount);
        item.editMeta(meta -> {
            meta.displayName(ItemComponents.noDefaultItalics(miniMessage.deserialize(plugin.getConfig()
                    .getString("items.revive-beacon.name", "<gold>Revive Beacon"))));
            List<String> loreLines = plugin.getConfig().getStringList("items.revive-beacon.lore");
            meta.lore(loreLines.stream()
                    .map(miniMessage::deserialize)
                    .map(ItemComponents::noDefaultItalics)
                    .toList());
            meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, "revive_beacon");
        });
        return item;
    }

    /**
     * False for null, meta-less or untagged items. type must use the stored underscore form, which
     * normalizeType produces from input such as "Withdrawn-Heart".
     */
    public boolean isType(ItemStack item, String type) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        String stored = item.getItemMeta().getPersistentDataContainer().get(itemTypeKey, PersistentDataType.STRING);
        return type.equals(stored);
    }

    /**
     * Gives 0 for untagged items. A tagged item with no heart_amount, such as a revive beacon,
     * gets the configured hearts-worth, which defaults to 1.0.
     */
    public double heartAmount(ItemStack item) {
        if (item == null || !item.hasItemMeta()
                || item.getItemMeta().getPersistentDataContainer().get(itemTypeKey, PersistentDataType.STRING) == null) {
            return 0.0D;
        }
        Double stored = item.getItemMeta().getPersistentDataContainer().get(heartAmountKey, PersistentDataType.DOUBLE);
        return stored == null ? plugin.getConfig().getDouble("items.withdrawn-heart.hearts-worth", 1.0D) : stored;
    }

    /**
     * The worth is read before the profile lookup. A missing profile gives NO_EFFECT, and a player
     * at or above the maximum takes the heal path instead of gaining hearts.
     */
    public CompletableFuture<WithdrawnHeartUseResult> useWithdrawnHeart(Player player, ItemStack item) {
        double worth = heartAmount(item);
        return heartService.getProfile(player.getUniqueId()).thenCompose(profile -> {
            if (profile == null) {
                return CompletableFuture.completedFuture(WithdrawnHeartUseResult.NO_EFFECT);
            }
            if (profile.hearts() >= config.maximumHearts()) {
                return healAtMaximumHearts(player, worth);
            }
            return heartService.addHearts(player.getUniqueId(), worth, "ITEM_HEART", player.getUniqueId())
                    .thenApply(ignored -> WithdrawnHeartUseResult.GAINED_HEART);
        });
    }

    /**
     * Returns NO_EFFECT when healing is disabled or health is already full. Otherwise it heals
     * perHeal times worth, capped at max health, on the player's scheduler. For example, a perHeal
     * of 2, a worth of 1.5 and health of 14 out of 20 gives 17.
     */
    private CompletableFuture<WithdrawnHeartUseResult> healAtMaximumHearts(Player player, double worth) {
        if (!plugin.getConfig().getBoolean("items.withdrawn-heart.heal-at-maximum-hearts.enabled", false)) {
            return CompletableFuture.completedFuture(WithdrawnHeartUseResult.NO_EFFECT);
        }
        CompletableFuture<WithdrawnHeartUseResult> result = new CompletableFuture<>();
        player.getScheduler().run(plugin, task -> {
            AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealth == null || player.getHealth() >= maxHealth.getValue()) {
                result.complete(WithdrawnHeartUseResult.NO_EFFECT);
                return;
            }
            double perHeal = plugin.getConfig().getDouble("items.withdrawn-heart.heal-at-maximum-hearts.health-per-heart", 2.0D);
            player.setHealth(Math.min(maxHealth.getValue(), player.getHealth() + (perHeal * worth)));
            result.complete(WithdrawnHeartUseResult.HEALED);
        }, null);
        return result;
    }

    /**
     * The revive is recorded under the actor's UUID. Whether the target is actually eliminated is
     * not checked here.
     */
    public CompletableFuture<Void> useReviveBeacon(Player actor, UUID target) {
        return eliminationService.revive(target, actor.getUniqueId());
    }

    /**
     * Lowercases and swaps hyphens for underscores, so "Revive-Beacon" becomes "revive_beacon".
     */
    public String normalizeType(String type) {
        return type.toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
