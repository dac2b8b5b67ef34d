/*
 * Public contract that other plugins obtain from the services manager to read and change hearts,
 * eliminate or revive players, and use the shop. Reads, heart changes, revives and purchases
 * return futures, while elimination checks and shop listings are synchronous.
 */
package dev.astra.lifesteal.api;

import dev.astra.lifesteal.shop.ShopEntryView;
import dev.astra.lifesteal.shop.ShopPurchaseResult;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public interface AstraLifestealApi {
    CompletableFuture<Optional<LifestealPlayer>> getPlayer(UUID uuid);

    default CompletableFuture<Optional<LifestealPlayer>> getPlayer(OfflinePlayer player) {
        return getPlayer(player.getUniqueId());
    }

    /**
     * Completes with an empty Optional when no profile comes back for the UUID.
     */
    CompletableFuture<Optional<LifestealPlayer>> setHearts(UUID uuid, double hearts, UUID actor, String reason);

    CompletableFuture<Optional<LifestealPlayer>> addHearts(UUID uuid, double amount, UUID actor, String reason);

    CompletableFuture<Optional<LifestealPlayer>> removeHearts(UUID uuid, double amount, UUID actor, String reason);

    CompletableFuture<Void> revive(UUID uuid, UUID actor);

    void eliminate(UUID uuid, UUID actor, String reason);

    boolean isEliminated(UUID uuid);

    boolean isShopEnabled();

    CompletableFuture<ShopPurchaseResult> purchaseShopEntry(Player player, String entryId);

    Collection<String> getShopEntryIds();

    Optional<ShopEntryView> getShopEntry(String entryId);
}
