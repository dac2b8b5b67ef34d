/*
 * Runs both the shop and its editor from inventory events on any screen whose holder is a
 * ShopInventoryHolder. Clicks and drags that touch the top inventory are cancelled, then read as
 * an editor action or a purchase. Some editor clicks close the screen and store a PendingEdit;
 * that player's next chat message becomes the new value and is applied on the player's scheduler.
 * Purchases finish asynchronously, and their results are handled back on the player's scheduler.
 */
package dev.astra.lifesteal.shop;

import dev.astra.lifesteal.AstraLifestealPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ShopListener implements Listener {
    private final AstraLifestealPlugin plugin;
    private final ShopService shopService;
    /**
     * At most one edit per player UUID; a concurrent map because the async chat handler removes
     * entries.
     */
    private final Map<UUID, PendingEdit> pendingEdits = new ConcurrentHashMap<>();

    public ShopListener(AstraLifestealPlugin plugin, ShopService shopService) {
        this.plugin = plugin;
        this.shopService = shopService;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof ShopInventoryHolder holder)) {
            return;
        }
        // Raw slots at or past the top inventory's size belong to the player's own inventory,
        // where clicks are allowed; a shift-click there is still cancelled because it would move
        // the stack into the shop.
        if (event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            return;
        }
        // Every click inside the shop screen is cancelled, so items can't be taken out or put in.
        event.setCancelled(true);

        String action = this.shopService.actionFrom(event.getCurrentItem());
        // Editor only: the new default entry is placed at the clicked raw slot, then the editor
        // reopens to show it.
        if (holder.editor() && "create".equals(action)) {
            ShopEntry entry = this.shopService.createDefault(player);
            this.shopService.setSlot(entry.id(), event.getRawSlot());
            this.shopService.openEditor(player);
            return;
        }
        String entryId = this.shopService.idFrom(event.getCurrentItem());
        if (entryId == null) {
            return;
        }
        if (holder.editor()) {
            // Shift-right deletes, the offhand-swap key edits the command, middle edits the name,
            // right edits the price, shift-left edits the permission, and any other click toggles
            // enabled.
            if (event.getClick() == ClickType.SHIFT_RIGHT) {
                this.shopService.delete(entryId);
            } else if (event.getClick() == ClickType.SWAP_OFFHAND) {
                // Prompt branches return without reopening: the screen closes so the player can
                // type, and applyPending reopens the editor.
                this.pendingEdits.put(player.getUniqueId(), new PendingEdit(entryId, EditType.COMMAND));
                player.closeInventory();
                this.plugin.messages().send(player, "shop-editor.command-prompt", Map.of("entry", entryId));
                return;
            } else if (event.getClick() == ClickType.MIDDLE) {
                this.pendingEdits.put(player.getUniqueId(), new PendingEdit(entryId, EditType.NAME));
                player.closeInventory();
                this.plugin.messages().send(player, "shop-editor.name-prompt", Map.of("entry", entryId));
                return;
            } else if (event.getClick() == ClickType.RIGHT) {
                this.pendingEdits.put(player.getUniqueId(), new PendingEdit(entryId, EditType.PRICE));
                player.closeInventory();
                this.plugin.messages().send(player, "shop-editor.price-prompt", Map.of("entry", entryId));
                return;
            } else if (event.getClick() == ClickType.SHIFT_LEFT) {
                this.pendingEdits.put(player.getUniqueId(), new PendingEdit(entryId, EditType.PERMISSION));
                player.closeInventory();
                this.plugin.messages().send(player, "shop-editor.permission-prompt", Map.of("entry", entryId));
                return;
            } else {
                this.shopService.toggle(entryId);
            }
            this.shopService.openEditor(player);
            return;
        }

        // The purchase callback may run off the player's thread, so messages and inventory changes
        // are rescheduled on the player's scheduler. Only on SUCCESS is the shop closed or
        // reopened, chosen by shop.close-after-purchase (default false).
        this.shopService.entry(entryId).ifPresent(entry -> this.shopService.purchase(player, entryId).thenAccept(result -> player.getScheduler().run(this.plugin, task -> {
            this.shopService.handlePurchaseMessage(player, entry, result);
            if (result == ShopPurchaseResult.SUCCESS) {
                if (this.plugin.getConfig().getBoolean("shop.close-after-purchase", false)) {
                    player.closeInventory();
                } else {
                    this.shopService.openShop(player);
                }
            }
        }, null)));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof ShopInventoryHolder)) {
            return;
        }
        int topSize = event.getView().getTopInventory().getSize();
        // Any dragged slot in the top inventory cancels the whole drag; with a 54-slot top, raw
        // slot 53 cancels but 54 does not.
        for (int slot : event.getRawSlots()) {
            if (slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * An editor prompt left unanswered ends when the player leaves.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.pendingEdits.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // remove both reads and claims the edit, so only one message consumes it, even ordinary
        // chat.
        PendingEdit pending = this.pendingEdits.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }
        // Cancelled so the answer is not broadcast; plain-text serialization drops formatting
        // before trimming.
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        player.getScheduler().run(this.plugin, task -> applyPending(player, pending, input), null);
    }

    private void applyPending(Player player, PendingEdit pending, String input) {
        // Matched case-insensitively; the edit is already removed, so this returns to the editor
        // unchanged.
        if (input.equalsIgnoreCase("cancel")) {
            this.shopService.openEditor(player);
            return;
        }

        if (pending.type() == EditType.PRICE) {
            try {
                double price = Double.parseDouble(input);
                // The decimal check runs first: with decimals disallowed, 2.5 fails since floor
                // gives 2, and -1.5 reports decimals-disabled, not invalid-number.
                if (!this.plugin.pluginConfig().allowDecimals() && Math.floor(price) != price) {
                    this.plugin.messages().send(player, "decimals-disabled");
                } else if (price <= 0) {
                    this.plugin.messages().send(player, "invalid-number", Map.of("value", input));
                } else {
                    this.shopService.setPrice(pending.entryId(), price);
                }
            } catch (NumberFormatException exception) {
                this.plugin.messages().send(player, "invalid-number", Map.of("value", input));
            }
        } else if (pending.type() == EditType.PERMISSION) {
            String permission = input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear") ? "" : input;
            this.shopService.setPermission(pending.entryId(), permission);
        } else if (pending.type() == EditType.COMMAND) {
            String command = input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear") ? "" : input;
            // One leading slash is removed, so /heal is stored as heal.
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            this.shopService.setCommand(pending.entryId(), command);
            this.plugin.messages().send(player, "shop-editor.command-set", Map.of("entry", pending.entryId()));
        } else {
            this.shopService.setName(pending.entryId(), input);
        }
        // Reached after every non-cancel branch, including rejected prices.
        this.shopService.openEditor(player);
    }

    private record PendingEdit(String entryId, EditType type) {
    }

    private enum EditType {
        PRICE,
        PERMISSION,
        NAME,
        COMMAND
    }
}
