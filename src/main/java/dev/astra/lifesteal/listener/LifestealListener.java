/*
 * Connects Paper player events to the heart, elimination, item and anti-exploit services. Joining
 * loads or creates the player's profile with a hash of their IP, and quitting drops the cached
 * profile. Pre-login turns away players who still have an elimination temp-ban, and a death by
 * another player's hand moves hearts from victim to killer. Using or placing a revive beacon arms
 * a prompt in pendingRevives, and the player's next chat message is taken as the target name. In
 * spectator-lock mode, eliminated players cannot break or place blocks, take damage or pick up
 * items.
 */
package dev.astra.lifesteal.listener;

import dev.astra.lifesteal.AstraLifestealPlugin;
import dev.astra.lifesteal.config.EliminationMode;
import dev.astra.lifesteal.service.AntiExploitService;
import dev.astra.lifesteal.service.EliminationService;
import dev.astra.lifesteal.service.HeartService;
import dev.astra.lifesteal.service.ItemService;
import dev.astra.lifesteal.service.WithdrawnHeartUseResult;
import dev.astra.lifesteal.util.DurationFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class LifestealListener implements Listener {
    private final AstraLifestealPlugin plugin;
    private final HeartService heartService;
    private final EliminationService eliminationService;
    private final ItemService itemService;
    private final AntiExploitService antiExploitService;
    /**
     * Marks players who must type a revive target in chat. Only the key's presence matters; the
     * value is always true. The map is concurrent because onChat runs from the async chat event,
     * while the interact, place and quit handlers write to it.
     */
    private final Map<UUID, Boolean> pendingRevives = new ConcurrentHashMap<>();

    public LifestealListener(AstraLifestealPlugin plugin, HeartService heartService, EliminationService eliminationService, ItemService itemService, AntiExploitService antiExploitService) {
        this.plugin = plugin;
        this.heartService = heartService;
        this.eliminationService = eliminationService;
        this.itemService = itemService;
        this.antiExploitService = antiExploitService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ipHash = antiExploitService.ipHash(player);
        heartService.ensureProfile(player, ipHash);
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Temp-ban checks apply only when elimination is enabled and the mode is TEMP_BAN.
        // Otherwise every login passes.
        if (!isTempBanEliminationEnabled()) {
            return;
        }
        // An empty optional means no ban is active. It becomes null so that the following check
        // lets the login through.
        Duration remaining = eliminationService.tempBanRemaining(event.getUniqueId()).orElse(null);
        if (remaining == null) {
            return;
        }
        // The "ban-eliminated" message gets a fixed reason and the remaining time passed through
        // DurationFormatter.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, plugin.messages().component(
                "ban-eliminated",
                Map.of("reason", "Eliminated", "duration", DurationFormatter.format(remaining))
        ));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the cached profile and any unanswered revive prompt; stored data is left alone.
        heartService.forgetProfile(event.getPlayer().getUniqueId());
        pendingRevives.remove(event.getPlayer().getUniqueId());
    }

    /**
     * MONITOR priority makes this run after handlers at every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Deaths in configured no-heart-loss worlds change nothing: no heart transfer and no
        // elimination.
        if (plugin.pluginConfig().isNoHeartLossWorld(victim.getWorld().getName())) {
            return;
        }
        Player killer = victim.getKiller();
        // Only kills by a different player count. Environmental deaths and self-kills leave hearts
        // unchanged.
        if (killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        // A blocked kill never transfers hearts. If the config asks for it, the victim is
        // eliminated instead and the killer is recorded.
        if (antiExploitService.shouldBlockKill(killer, victim)) {
            if (plugin.pluginConfig().sameIpBlockElimination()) {
                eliminationService.eliminate(victim.getUniqueId(), killer.getUniqueId(), "Same-IP elimination");
            }
            return;
        }
        // The transfer completes asynchronously. Only when its result asks for a drop is a
        // withdrawn heart worth killerGain dropped where the victim stands, run on the victim's
        // own scheduler rather than inside the callback.
        heartService.transferOnKill(killer, victim, true).thenAccept(result -> {
            if (!result.killerHeartItemDrop()) {
                return;
            }
            victim.getScheduler().run(plugin, task -> victim.getWorld().dropItemNaturally(
                    victim.getLocation(), itemService.withdrawnHeart(plugin.pluginConfig().killerGain(), 1)), null);
        });
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Bukkit fires this event once per hand, so ignoring the off hand stops one click from
        // being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // A beacon click is cancelled and only arms the chat prompt. The revive itself happens
        // when the player answers in chat.
        if (itemService.isType(event.getItem(), "revive_beacon")) {
            event.setCancelled(true);
            pendingRevives.put(event.getPlayer().getUniqueId(), true);
            plugin.messages().send(event.getPlayer(), "revive-beacon-prompt");
            return;
        }
        if (!itemService.isType(event.getItem(), "withdrawn_heart")) {
            return;
        }
        event.setCancelled(true);
        // One item is taken at once, after its worth is read, so a second click before this use
        // completes finds one less. When the heart was not used, one is given back on the main
        // thread. Any other result is reported as already at max hearts.
        ItemStack one = event.getItem().clone();
        one.setAmount(1);
        itemService.useWithdrawnHeart(event.getPlayer(), event.getItem()).thenAccept(result -> {
            // GAINED_HEART sends no message here. HEALED gets its own message.
            if (result == WithdrawnHeartUseResult.GAINED_HEART || result == WithdrawnHeartUseResult.HEALED) {
                if (result == WithdrawnHeartUseResult.HEALED) {
                    plugin.messages().send(event.getPlayer(), "heart-healed");
                }
            } else {
                Bukkit.getScheduler().runTask(plugin, () -> event.getPlayer().getInventory().addItem(one));
                plugin.messages().send(event.getPlayer(), "at-max-hearts");
            }
        });
        // This runs right after the async use starts, not inside the callback. For example, a
        // stack of 3 becomes 2.
        event.getItem().setAmount(event.getItem().getAmount() - 1);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        cancelIfSpectatorLocked(event.getPlayer(), event);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Cancelling the place keeps the beacon from becoming a block. It opens the same prompt as
        // a click.
        if (itemService.isType(event.getItemInHand(), "revive_beacon")) {
            event.setCancelled(true);
            plugin.messages().send(event.getPlayer(), "revive-beacon-prompt");
            pendingRevives.put(event.getPlayer().getUniqueId(), true);
            return;
        }
        cancelIfSpectatorLocked(event.getPlayer(), event);
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // remove returns null when no prompt is pending, so ordinary chat passes untouched.
        // Removing the entry means only one message answers a prompt.
        if (pendingRevives.remove(player.getUniqueId()) == null) {
            return;
        }
        // Cancelling keeps the typed answer out of public chat.
        event.setCancelled(true);
        // The message is reduced to plain text and trimmed, so "  Steve " is looked up as "Steve".
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // The answer is handled on the player's scheduler because it reads and changes their
        // inventory.
        player.getScheduler().run(plugin, task -> handleReviveBeaconTarget(player, input), null);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Damage from any cause is cancelled for locked players.
        if (event.getEntity() instanceof Player player && isLocked(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPickup(PlayerPickupItemEvent event) {
        if (isLocked(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    private void cancelIfSpectatorLocked(Player player, Cancellable event) {
        if (isLocked(player)) {
            event.setCancelled(true);
        }
    }

    /**
     * A player is locked only while eliminated and only when the mode is SPECTATOR_LOCK.
     */
    private boolean isLocked(Player player) {
        return plugin.pluginConfig().eliminationMode() == EliminationMode.SPECTATOR_LOCK
                && eliminationService.isEliminated(player.getUniqueId());
    }

    private boolean isTempBanEliminationEnabled() {
        return plugin.pluginConfig().eliminationEnabled()
                && plugin.pluginConfig().eliminationMode() == EliminationMode.TEMP_BAN;
    }

    private void handleReviveBeaconTarget(Player player, String input) {
        // Typing "cancel" in any letter case just ends the prompt, which onChat has already
        // cleared, and uses nothing.
        if (input.equalsIgnoreCase("cancel")) {
            return;
        }
        // The beacon must be in the main hand when the answer arrives, whichever item was used to
        // open the prompt.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!itemService.isType(item, "revive_beacon")) {
            plugin.messages().send(player, "hold-revive-beacon");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(input);
        // The name is rejected only when it has never joined before and nobody by that name is
        // online.
        if (!target.hasPlayedBefore() && target.getPlayer() == null) {
            plugin.messages().send(player, "player-not-found");
            return;
        }
        // The beacon is consumed at once, so another use before the revive completes finds none
        // left. A failed revive gives it back, on the player's scheduler.
        item.setAmount(item.getAmount() - 1);
        itemService.useReviveBeacon(player, target.getUniqueId()).thenRun(() -> player.getScheduler().run(plugin, task -> {
            // On success the message names the target, falling back to their UUID.
            plugin.messages().send(player, "revived", Map.of("player", name(target)));
        }, null)).exceptionally(throwable -> {
            player.getScheduler().run(plugin, task -> player.getInventory().addItem(itemService.reviveBeacon(1)), null);
            return null;
        });
    }

    private String name(OfflinePlayer player) {
        String name = player.getName();
        // Players the server has no name for show as their UUID string.
        return name == null ? player.getUniqueId().toString() : name;
    }
}
