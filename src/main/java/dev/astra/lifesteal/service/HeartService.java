/*
 * Keeps heart counts for cached players and changes them through set, add, remove and
 * kill-transfer operations. Cached players are updated in memory first, their max health is
 * applied, and a storage write is added to the chain held in writes. Uncached players are read and
 * written in storage on a background thread. When a player ends at or below the minimum after a
 * removal or a kill, EliminationService.eliminate is called. Max health is set to two health
 * points per heart on the player's own scheduler.
 */
package dev.astra.lifesteal.service;

import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.model.PlayerProfile;
import dev.astra.lifesteal.storage.SqlStorage;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the heart counts of online players in memory and writes changes to storage in the
 * background. While a player is cached, the cache is what reads see. Cached counts change under
 * this object's lock, and their writes run one after another in that order.
 */
public final class HeartService {
    private final JavaPlugin plugin;
    private PluginConfig config;
    private final SqlStorage storage;
    private final EliminationService eliminationService;
    /**
     * Entries are added by ensureProfile and transferOnKill, replaced by heart changes, and
     * removed by forgetProfile.
     */
    private final Map<UUID, PlayerProfile> onlineProfiles = new ConcurrentHashMap<>();
    /**
     * Last link of the write chain. Each persist call adds a step and stores the new link. Because
     * every step handles its own exception, one failed write does not stop the later ones.
     */
    private CompletableFuture<Void> writes = CompletableFuture.completedFuture(null);

    public HeartService(JavaPlugin plugin, PluginConfig config, SqlStorage storage, EliminationService eliminationService) {
        this.plugin = plugin;
        this.config = config;
        this.storage = storage;
        this.eliminationService = eliminationService;
    }

    public void updateConfig(PluginConfig config) {
        this.config = config;
    }

    /**
     * A new storage row starts at startingHearts. The loaded profile is cached and its max health
     * is applied on the async thread that finished the load.
     */
    public CompletableFuture<PlayerProfile> ensureProfile(Player player, String ipHash) {
        return CompletableFuture.supplyAsync(() -> storage.ensureProfile(
                        player.getUniqueId(), player.getName(), config.startingHearts(), ipHash))
                .thenApply(profile -> {
                    onlineProfiles.put(player.getUniqueId(), profile);
                    applyIfOnline(profile);
                    return profile;
                });
    }

    /**
     * Once the entry is removed, reads and heart changes for this player go straight to storage.
     */
    public void forgetProfile(UUID player) {
        onlineProfiles.remove(player);
    }

    /**
     * A cached profile is returned at once. Otherwise storage is read in the background, giving
     * null when there is no row.
     */
    public CompletableFuture<PlayerProfile> getProfile(UUID player) {
        PlayerProfile cached = onlineProfiles.get(player);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        return CompletableFuture.supplyAsync(() -> storage.loadProfile(player).orElse(null));
    }

    public Optional<PlayerProfile> getCachedProfile(UUID player) {
        return Optional.ofNullable(onlineProfiles.get(player));
    }

    /**
     * Brings a cached profile up to date after another service wrote to storage, and applies max
     * health again. keepHearts keeps the cached count, which may be newer than storage while a
     * heart write is still in flight. Players who are not cached are left alone.
     */
    public void refreshCachedProfile(UUID player, boolean keepHearts) {
        if (!onlineProfiles.containsKey(player)) {
            return;
        }
        // The storage read happens on the calling thread. computeIfPresent stops a player who was
        // forgotten between the check and the read from being added back. For example, if the
        // cache holds 7 hearts and storage still holds 6 with elimination data, keepHearts gives 7
        // hearts with the stored elimination fields.
        storage.loadProfile(player).ifPresent(stored -> {
            PlayerProfile refreshed = onlineProfiles.computeIfPresent(player,
                    (uuid, cached) -> keepHearts ? stored.withHearts(cached.hearts()) : stored);
            if (refreshed != null) {
                applyIfOnline(refreshed);
            }
        });
    }

    /**
     * Cached path: the cache is updated, max health is applied, and the write is queued. The
     * returned future completes before the write reaches storage. Uncached path: gives null when
     * there is no row. Neither path checks for elimination.
     */
    public synchronized CompletableFuture<PlayerProfile> setHearts(UUID player, double requested, String reason, UUID actor) {
        double hearts = config.normalizeHearts(requested);
        PlayerProfile cached = onlineProfiles.get(player);
        if (cached != null) {
            PlayerProfile updated = cached.withHearts(hearts);
            onlineProfiles.put(player, updated);
            applyIfOnline(updated);
            persistHearts(player, hearts, reason, actor);
            return CompletableFuture.completedFuture(updated);
        }
        return CompletableFuture.supplyAsync(() -> {
            if (storage.loadProfile(player).isEmpty()) {
                return null;
            }
            return storage.setHearts(player, hearts, reason, actor);
        }).thenApply(profile -> {
            if (profile != null) {
                applyIfOnline(profile);
            }
            return profile;
        });
    }

    /**
     * For a cached player this calls setHearts, which re-enters the same lock. For example, 5
     * cached hearts plus 2 becomes setHearts(7). The uncached read-modify-write runs in the
     * background outside this lock.
     */
    public synchronized CompletableFuture<PlayerProfile> addHearts(UUID player, double amount, String reason, UUID actor) {
        PlayerProfile cached = onlineProfiles.get(player);
        if (cached != null) {
            return setHearts(player, cached.hearts() + amount, reason, actor);
        }
        return CompletableFuture.supplyAsync(() -> {
            PlayerProfile profile = storage.loadProfile(player).orElse(null);
            if (profile == null) {
                return null;
            }
            return storage.setHearts(player, config.normalizeHearts(profile.hearts() + amount), reason, actor);
        });
    }

    public synchronized CompletableFuture<PlayerProfile> removeHearts(UUID player, double amount, String reason, UUID actor) {
        PlayerProfile cached = onlineProfiles.get(player);
        if (cached != null) {
            // join does not block, because the cached branch of setHearts returns a future that is
            // already complete. For example, 3 hearts minus 2 with a minimum of 1 stores 1, and 1
            // <= 1 triggers elimination.
            PlayerProfile updated = setHearts(player, cached.hearts() - amount, reason, actor).join();
            if (updated.hearts() <= config.minimumHearts()) {
                eliminationService.eliminate(player, actor, "Removed to minimum");
            }
            return CompletableFuture.completedFuture(updated);
        }
        return CompletableFuture.supplyAsync(() -> {
            PlayerProfile profile = storage.loadProfile(player).orElse(null);
            if (profile == null) {
                return null;
            }
            return storage.setHearts(player, config.normalizeHearts(profile.hearts() - amount), reason, actor);
        }).thenApply(profile -> {
            if (profile != null && profile.hearts() <= config.minimumHearts()) {
                eliminationService.eliminate(player, actor, "Removed to minimum");
            }
            return profile;
        });
    }

    /**
     * If either player has no stored row, orElseThrow makes the returned future fail with
     * NoSuchElementException. Cached counts win over the stored ones read here.
     */
    public CompletableFuture<SqlStorage.TransferResult> transferOnKill(Player killer, Player victim, boolean eliminationEnabled) {
        return CompletableFuture.supplyAsync(() -> {
            // Storage is read before taking the lock, so heart changes elsewhere don't wait on it.
            PlayerProfile storedKiller = storage.loadProfile(killer.getUniqueId()).orElseThrow();
            PlayerProfile storedVictim = storage.loadProfile(victim.getUniqueId()).orElseThrow();
            synchronized (this) {
                PlayerProfile killerProfile = onlineProfiles.getOrDefault(killer.getUniqueId(), storedKiller);
                PlayerProfile victimProfile = onlineProfiles.getOrDefault(victim.getUniqueId(), storedVictim);
                // The victim can lose when above the minimum, or at or below it when
                // victimAtMinimumKillerGains is set.
                boolean victimCanLose = victimProfile.hearts() > config.minimumHearts()
                        || (victimProfile.hearts() <= config.minimumHearts() && config.victimAtMinimumKillerGains());
                boolean killerCanGain = killerProfile.hearts() < config.maximumHearts() || config.killerGainsOverLimit();
                // A dropped heart is reported only when the killer is capped at maximum and cannot
                // go over, and the victim can lose.
                boolean createDroppedHeart = config.dropHeartItemWhenKillerAtMaximum()
                        && victimCanLose
                        && killerProfile.hearts() >= config.maximumHearts()
                        && !config.killerGainsOverLimit();
                double victimHearts = victimProfile.hearts();
                double killerHearts = killerProfile.hearts();

                // The loss is clamped at the minimum. For example, 2 hearts with a loss of 2 and a
                // minimum of 1 leaves 1.
                if (victimProfile.hearts() > config.minimumHearts()) {
                    victimHearts = Math.max(config.minimumHearts(), victimProfile.hearts() - config.victimLoss());
                }
                // The gain is capped unless over-limit gains are allowed. For example, a maximum
                // of 20, 19.5 hearts and a gain of 1 gives 20.
                if (killerCanGain && victimCanLose) {
                    killerHearts = killerProfile.hearts() + config.killerGain();
                    if (!config.killerGainsOverLimit()) {
                        killerHearts = Math.min(config.maximumHearts(), killerHearts);
                    }
                }
                // A killer already at maximum leaves the victim's count unchanged unless
                // killerAtMaximumVictimLoses is set.
                if (killerProfile.hearts() >= config.maximumHearts() && !config.killerAtMaximumVictimLoses()) {
                    victimHearts = victimProfile.hearts();
                }

                PlayerProfile updatedKiller = killerProfile.withHearts(config.normalizeHearts(killerHearts));
                PlayerProfile updatedVictim = victimProfile.withHearts(config.normalizeHearts(victimHearts));
                // Both players are cached whether or not they were cached before. The write is
                // queued while the lock is held, so write order matches the order of cache
                // updates.
                onlineProfiles.put(killer.getUniqueId(), updatedKiller);
                onlineProfiles.put(victim.getUniqueId(), updatedVictim);
                persistTransfer(killer.getUniqueId(), victim.getUniqueId(), updatedKiller.hearts(), updatedVictim.hearts());
                return new SqlStorage.TransferResult(updatedKiller, updatedVictim, createDroppedHeart);
            }
        }).thenApply(result -> {
            // Runs after the lock is released. eliminationEnabled comes from the caller and is
            // checked here in addition to the checks inside eliminate.
            applyIfOnline(result.killer());
            applyIfOnline(result.victim());
            if (eliminationEnabled && result.victim().hearts() <= config.minimumHearts()) {
                eliminationService.eliminate(victim.getUniqueId(), killer.getUniqueId(), "Lost all hearts");
            }
            return result;
        });
    }

    /**
     * Callers hold this object's lock when they reassign writes. thenRunAsync starts the write
     * only after the previous one completes.
     */
    private void persistHearts(UUID player, double hearts, String reason, UUID actor) {
        writes = writes.thenRunAsync(() -> storage.setHearts(player, hearts, reason, actor))
                .exceptionally(throwable -> {
                    plugin.getLogger().warning("Could not persist heart update for " + player + ": " + throwable.getMessage());
                    return null;
                });
    }

    private void persistTransfer(UUID killer, UUID victim, double killerHearts, double victimHearts) {
        writes = writes.thenRunAsync(() -> storage.transferOnKill(killer, victim, killerHearts, victimHearts))
                .exceptionally(throwable -> {
                    plugin.getLogger().warning("Could not persist kill heart transfer: " + throwable.getMessage());
                    return null;
                });
    }

    /**
     * Does nothing for offline players. The player's own scheduler runs the attribute change on
     * the thread that owns that player.
     */
    public void applyIfOnline(PlayerProfile profile) {
        Player player = Bukkit.getPlayer(profile.uuid());
        if (player == null) {
            return;
        }
        player.getScheduler().run(plugin, task -> applyMaxHealth(player, profile.hearts()), null);
    }

    public void applyMaxHealth(Player player, double hearts) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        // Two health points per heart, with a floor of 2.0. For example, 10 hearts gives 20.0, and
        // 0.5 hearts gives 1.0, which is raised to 2.0. Current health is lowered when it is above
        // the new maximum.
        double target = Math.max(2.0D, hearts * 2.0D);
        maxHealth.setBaseValue(target);
        if (player.getHealth() > target) {
            player.setHealth(target);
        }
    }
}
