/*
 * Adapts the internal services to the public API: each method delegates to HeartService,
 * EliminationService or ShopService, and heart results are converted from PlayerProfile into
 * LifestealPlayer records. It keeps no state beyond the three service references passed at
 * construction.
 */
package dev.astra.lifesteal.api;

import dev.astra.lifesteal.model.PlayerProfile;
import dev.astra.lifesteal.service.EliminationService;
import dev.astra.lifesteal.service.HeartService;
import dev.astra.lifesteal.shop.ShopEntryView;
import dev.astra.lifesteal.shop.ShopPurchaseResult;
import dev.astra.lifesteal.shop.ShopService;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public final class AstraLifestealApiImpl implements AstraLifestealApi {
    private final HeartService heartService;
    private final EliminationService eliminationService;
    private final ShopService shopService;

    public AstraLifestealApiImpl(HeartService heartService, EliminationService eliminationService, ShopService shopService) {
        this.heartService = heartService;
        this.eliminationService = eliminationService;
        this.shopService = shopService;
    }

    @Override
    public CompletableFuture<Optional<LifestealPlayer>> getPlayer(UUID uuid) {
        // A null profile from HeartService completes the future with Optional.empty() rather than
        // a null value.
        return heartService.getProfile(uuid).thenApply(profile -> Optional.ofNullable(profile).map(this::map));
    }

    @Override
    public CompletableFuture<Optional<LifestealPlayer>> setHearts(UUID uuid, double hearts, UUID actor, String reason) {
        // HeartService takes reason before actor, the reverse of the API signature, so the two are
        // swapped here; addHearts and removeHearts swap them the same way.
        return heartService.setHearts(uuid, hearts, reason, actor).thenApply(profile -> Optional.ofNullable(profile).map(this::map));
    }

    @Override
    public CompletableFuture<Optional<LifestealPlayer>> addHearts(UUID uuid, double amount, UUID actor, String reason) {
        return heartService.addHearts(uuid, amount, reason, actor).thenApply(profile -> Optional.ofNullable(profile).map(this::map));
    }

    @Override
    public CompletableFuture<Optional<LifestealPlayer>> removeHearts(UUID uuid, double amount, UUID actor, String reason) {
        return heartService.removeHearts(uuid, amount, reason, actor).thenApply(profile -> Optional.ofNullable(profile).map(this::map));
    }

    @Override
    public CompletableFuture<Void> revive(UUID uuid, UUID actor) {
        return eliminationService.revive(uuid, actor);
    }

    @Override
    public void eliminate(UUID uuid, UUID actor, String reason) {
        eliminationService.eliminate(uuid, actor, reason);
    }

    @Override
    public boolean isEliminated(UUID uuid) {
        return eliminationService.isEliminated(uuid);
    }

    @Override
    public boolean isShopEnabled() {
        // Reflects ShopService as of its last load, so the answer can change after a config
        // reload.
        return shopService.enabled();
    }

    @Override
    public CompletableFuture<ShopPurchaseResult> purchaseShopEntry(Player player, String entryId) {
        return shopService.purchase(player, entryId);
    }

    @Override
    public Collection<String> getShopEntryIds() {
        return shopService.entryIds();
    }

    @Override
    public Optional<ShopEntryView> getShopEntry(String entryId) {
        return shopService.entryView(entryId);
    }

    /**
     * Wraps the nullable elimination time and eliminator in Optionals, so a profile without them
     * maps to empty values instead of nulls.
     */
    private LifestealPlayer map(PlayerProfile profile) {
        return new LifestealPlayer(profile.uuid(), profile.username(), profile.hearts(), profile.eliminated(), Optional.ofNullable(profile.eliminatedAt()), Optional.ofNullable(profile.eliminatedBy()));
    }
}
