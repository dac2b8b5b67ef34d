/*
 * PlaceholderAPI expansion, registered as "astralifesteal", that resolves lifesteal values for a
 * player from cached profiles, the elimination service, the config and the shop service. The two
 * prefixed shop placeholders are checked before the fixed names. Unknown names return null so
 * PlaceholderAPI leaves them unresolved, while known names whose data is missing return an empty
 * string. Every heart amount is passed through hearts() so that whole numbers print without
 * decimals. persist returning true keeps the expansion registered when PlaceholderAPI reloads.
 */
package dev.astra.lifesteal.placeholder;

import dev.astra.lifesteal.AstraLifestealPlugin;
import dev.astra.lifesteal.service.EliminationService;
import dev.astra.lifesteal.service.HeartService;
import dev.astra.lifesteal.shop.ShopService;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AstraLifestealExpansion extends PlaceholderExpansion {
    private final AstraLifestealPlugin plugin;
    private final HeartService heartService;
    private final EliminationService eliminationService;
    private final ShopService shopService;

    public AstraLifestealExpansion(AstraLifestealPlugin plugin, HeartService heartService, EliminationService eliminationService, ShopService shopService) {
        this.plugin = plugin;
        this.heartService = heartService;
        this.eliminationService = eliminationService;
        this.shopService = shopService;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "astralifesteal";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getPluginMeta().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) return "";
        // Only the lowercased copy is used for matching. Entry ids are cut from the original
        // params, so their case is kept: "shop_price_Golden" looks up "Golden".
        String lower = params.toLowerCase(Locale.ROOT);
        if (lower.startsWith("shop_price_")) {
            String entryId = params.substring("shop_price_".length());
            return shopService.entry(entryId).map(e -> hearts(e.price())).orElse("");
        }
        if (lower.startsWith("shop_can_afford_")) {
            String entryId = params.substring("shop_can_afford_".length());
            return shopCanAfford(player, entryId);
        }
        return switch (lower) {
            // Only cached profiles are read, so a player with no cached profile gets an empty
            // string.
            case "hearts" -> heartService.getCachedProfile(player.getUniqueId()).map(p -> hearts(p.hearts())).orElse("");
            // Health is hearts times two, so 10 hearts gives "20".
            case "max_health" -> heartService.getCachedProfile(player.getUniqueId()).map(p -> hearts(p.hearts() * 2.0)).orElse("");
            case "eliminated" -> Boolean.toString(eliminationService.isEliminated(player.getUniqueId()));
            // Same check as "eliminated", but answers "yes" or "no" instead of "true" or "false".
            case "is_eliminated" -> eliminationService.isEliminated(player.getUniqueId()) ? "yes" : "no";
            case "minimum_hearts" -> hearts(plugin.pluginConfig().minimumHearts());
            case "maximum_hearts" -> hearts(plugin.pluginConfig().maximumHearts());
            case "starting_hearts" -> hearts(plugin.pluginConfig().startingHearts());
            case "shop_enabled" -> Boolean.toString(shopService.enabled());
            case "shop_entries" -> Integer.toString(shopService.enabledEntryCount());
            default -> null;
        };
    }

    private String shopCanAfford(OfflinePlayer player, String entryId) {
        return shopService.entry(entryId)
                .flatMap(entry -> heartService.getCachedProfile(player.getUniqueId())
                        .map(profile -> {
                            // The floor is read straight from the raw config and falls back to the
                            // configured minimum hearts.
                            double floor = plugin.getConfig().getDouble("shop.minimum-hearts-after-purchase", plugin.pluginConfig().minimumHearts());
                            // Both the price and the floor must be met. For example, with 10
                            // hearts, price 3 and floor 8, 7 is left, which is below 8, so the
                            // answer is "false".
                            return profile.hearts() >= entry.price() && profile.hearts() - entry.price() >= floor;
                        }))
                .map(Object::toString)
                .orElse("");
    }

    private String hearts(double value) {
        // Whole values drop their decimals, so 10.0 gives "10". Others get two decimals with a
        // locale-independent point, so 7.5 gives "7.50".
        if (Math.floor(value) == value) return Long.toString((long) value);
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
