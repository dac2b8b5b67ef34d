/*
 * Marks players as eliminated in storage and then enforces the configured mode, either a timed
 * kick for TEMP_BAN or spectator mode for SPECTATOR_LOCK, and reverses that on revive. Storage
 * writes run off the calling thread through CompletableFuture.runAsync. When a write finishes,
 * HeartService reloads its cached profile from storage, and game-state changes are sent back
 * through the Bukkit scheduler. updateConfig swaps the settings at runtime, and every check reads
 * whichever config is current.
 */
package dev.astra.lifesteal.service;

import dev.astra.lifesteal.AstraLifestealPlugin;
import dev.astra.lifesteal.config.EliminationMode;
import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.model.PlayerProfile;
import dev.astra.lifesteal.storage.SqlStorage;
import dev.astra.lifesteal.util.DurationFormatter;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public final class EliminationService {
    private final AstraLifestealPlugin plugin;
    private PluginConfig config;
    private final SqlStorage storage;

    public EliminationService(AstraLifestealPlugin plugin, PluginConfig config, SqlStorage storage) {
        this.plugin = plugin;
        this.config = config;
        this.storage = storage;
    }

    public void updateConfig(PluginConfig config) {
        this.config = config;
    }

    /**
     * Returns without writing when elimination is off, the mode is NONE, or an online player holds
     * the bypass permission. An offline player cannot be checked for that permission. until stays
     * null unless the mode is TEMP_BAN.
     */
    public void eliminate(UUID player, UUID killer, String reason) {
        if (!config.eliminationEnabled() || config.eliminationMode() == EliminationMode.NONE) {
            return;
        }
        Player online = Bukkit.getPlayer(player);
        if (online != null && online.hasPermission(config.eliminationBypassPermission())) {
            return;
        }
        Instant until = config.eliminationMode() == EliminationMode.TEMP_BAN ? Instant.now().plus(bestDuration(online)) : null;
        // keepHearts is true here, so a cached heart count whose write may still be queued is not
        // replaced by the stored count. Failures are logged and not passed on to the caller.
        CompletableFuture.runAsync(() -> storage.markEliminated(player, killer, until)).thenRun(() -> {
            plugin.heartService().refreshCachedProfile(player, true);
            if (config.eliminationMode() == EliminationMode.TEMP_BAN) {
                Bukkit.getScheduler().runTask(plugin, () -> kickTempBanned(player, reason, until));
            } else if (config.eliminationMode() == EliminationMode.SPECTATOR_LOCK) {
                // The player is looked up again after the write, so spectator mode is set only if
                // they are still online at that point.
                Player target = Bukkit.getPlayer(player);
                if (target != null) {
                    Bukkit.getScheduler().runTask(plugin, () -> target.setGameMode(GameMode.SPECTATOR));
                }
            }
        }).exceptionally(throwable -> {
            plugin.getLogger().warning("Could not eliminate " + player + ": " + throwable.getMessage());
            return null;
        });
    }

    /**
     * Returns the future so callers can wait on the revive or see its failure. keepHearts is
     * false, so the cache takes the revived heart count that was just stored.
     */
    public CompletableFuture<Void> revive(UUID player, UUID actor) {
        return CompletableFuture.runAsync(() -> storage.revive(player, config.normalizeHearts(config.heartsAfterRevive()), actor))
                .thenRun(() -> {
                    plugin.heartService().refreshCachedProfile(player, false);
                    Player online = Bukkit.getPlayer(player);
                    if (online != null) {
                        Bukkit.getScheduler().runTask(plugin, () -> online.setGameMode(GameMode.SURVIVAL));
                    }
                });
    }

    /**
     * Reads storage on the caller's thread. A player with no stored profile counts as not
     * eliminated.
     */
    public boolean isEliminated(UUID player) {
        return storage.loadProfile(player).map(PlayerProfile::eliminated).orElse(false);
    }

    public Optional<Duration> tempBanRemaining(UUID player) {
        if (!config.eliminationEnabled() || config.eliminationMode() != EliminationMode.TEMP_BAN) {
            return Optional.empty();
        }
        PlayerProfile profile = storage.loadProfile(player).orElse(null);
        if (profile == null || !profile.eliminated() || profile.eliminatedUntil() == null) {
            return Optional.empty();
        }
        // A ban that has already expired gives a zero or negative duration, which is reported the
        // same as having no ban.
        Duration remaining = Duration.between(Instant.now(), profile.eliminatedUntil());
        return remaining.isNegative() || remaining.isZero() ? Optional.empty() : Optional.of(remaining);
    }

    /**
     * Runs as a scheduler task. The remaining time is measured at kick time, and nothing happens
     * if the player has already left.
     */
    private void kickTempBanned(UUID player, String reason, Instant until) {
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            Duration remaining = Duration.between(Instant.now(), until);
            online.kick(plugin.messages().component("kick-eliminated", Map.of(
                    "reason", reason,
                    "duration", DurationFormatter.format(remaining))));
        }
    }

    /**
     * Starts from the default and keeps the shortest duration granted by any permission the player
     * holds. For example, with a 24h default and held permissions worth 12h and 6h, the result is
     * 6h. A permission longer than the default is never chosen, and an offline player gets the
     * default.
     */
    private Duration bestDuration(Player player) {
        if (player == null) {
            return config.defaultBanDuration();
        }
        Duration selected = config.defaultBanDuration();
        for (Map.Entry<String, Duration> entry : config.permissionBanDurations().entrySet()) {
            if (player.hasPermission(entry.getKey()) && entry.getValue().compareTo(selected) < 0) {
                selected = entry.getValue();
            }
        }
        return selected;
    }
}
