/*
 * Drives the recipe menus by handling clicks, drags, closes, chat and quits for inventories whose
 * holder is a RecipeInventoryHolder. In the list, clicks open an editor or toggle a recipe. In an
 * editor, grid slots stay free to edit, while control slots save, toggle, prompt for an amount or
 * go back. Closing an editor with unsaved grid changes opens a confirmation menu, and the editor
 * inventory waits in pendingCloseConfirmations until a click, close or quit resolves it. Amount
 * edits go through chat: the recipe id waits in pendingAmountEdits until the player's next
 * message, which is parsed on the player's scheduler.
 */
package dev.astra.lifesteal.recipe;

import dev.astra.lifesteal.AstraLifestealPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class RecipeListener implements Listener {
    private final AstraLifestealPlugin plugin;
    private final RecipeService recipeService;
    /**
     * Per player, the editor inventory whose close is waiting for an answer in the confirmation
     * menu.
     */
    private final Map<UUID, Inventory> pendingCloseConfirmations = new ConcurrentHashMap<>();
    /**
     * Per player, the recipe whose result amount is expected in chat. The map is concurrent
     * because AsyncChatEvent reads it off the main thread.
     */
    private final Map<UUID, String> pendingAmountEdits = new ConcurrentHashMap<>();

    public RecipeListener(AstraLifestealPlugin plugin, RecipeService recipeService) {
        this.plugin = plugin;
        this.recipeService = recipeService;
    }

    /**
     * Ignores clicks outside recipe menus, then branches on the holder's mode. Shift-clicks are
     * cancelled in every such view because they would move whole stacks between the top and bottom
     * inventories.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof RecipeInventoryHolder holder)) return;
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top inventory's size belong to the menu. Higher slots are the
        // player's own inventory, and clicks outside the window give a negative slot.
        boolean clickedTop = event.getRawSlot() >= 0 && event.getRawSlot() < topSize;
        if (event.isShiftClick()) {
            event.setCancelled(true);
            return;
        }
        if (holder.isList()) {
            // Only clicks in the menu itself are cancelled, so the player's own inventory stays
            // usable.
            if (clickedTop) event.setCancelled(true);
            String listRecipe = recipeService.recipeIdFromListItem(event.getCurrentItem());
            if (listRecipe != null) {
                if (event.isRightClick()) {
                    // Right-click flips enabled and reopens the list to show the new state. The
                    // message reads the state back and falls back to "false" if the recipe is
                    // gone.
                    recipeService.mutate(listRecipe, recipe -> recipe.enabled(!recipe.enabled()));
                    plugin.messages().send(player, "recipe.toggled", Map.of("recipe", listRecipe, "state", recipeService.recipe(listRecipe).map(r -> Boolean.toString(r.enabled())).orElse("false")));
                    recipeService.openList(player);
                } else {
                    recipeService.openEditor(player, listRecipe);
                }
            }
            return;
        }
        if (holder.isConfirmation()) {
            event.setCancelled(true);
            // Removed before acting, so a second click finds nothing and just closes. A click on any
            // other slot puts it back, so the choice is still open.
            Inventory pending = pendingCloseConfirmations.remove(player.getUniqueId());
            if (pending == null) { player.closeInventory(); return; }
            // Discard returns every grid item that differs from the editor's opening snapshot.
            if (recipeService.isConfirmDiscardSlot(event.getRawSlot())) {
                recipeService.markSaved(pending);
                refundChangedGrid(player, pending);
                plugin.messages().send(player, "recipe.unsaved-refunded");
                player.closeInventory();
            } else if (recipeService.isConfirmCancelSlot(event.getRawSlot())) {
                // Cancel reopens the same editor inventory with its unsaved grid intact. The entry
                // was removed above, so the close of the confirmation menu that this triggers
                // refunds nothing.
                player.openInventory(pending);
            } else {
                pendingCloseConfirmations.put(player.getUniqueId(), pending);
            }
            return;
        }
        // In an editor, clicks in the player's own inventory are left alone so items can be picked
        // up for the grid.
        if (!clickedTop) return;
        String editorRecipe = holder.recipeId();
        // Grid slots stay uncancelled so ingredients can be placed and taken freely.
        if (recipeService.isGridSlot(event.getRawSlot())) {
            return;
        }
        // Every other top slot is cancelled; only the buttons matched below act.
        event.setCancelled(true);
        if (recipeService.isSaveSlot(event.getRawSlot())) {
            // The grid is saved and the inventory marked saved before the editor reopens, so the
            // close that reopening triggers does not prompt.
            recipeService.saveFromGrid(editorRecipe, event.getView().getTopInventory());
            recipeService.markSaved(event.getView().getTopInventory());
            plugin.messages().send(player, "recipe.saved");
            recipeService.openEditor(player, editorRecipe);
        } else if (recipeService.isToggleEnabledSlot(event.getRawSlot())) {
            // Set before reopening, so the resulting close neither prompts nor refunds; unsaved grid
            // items are returned first, as they are below for the amount and back buttons.
            recipeService.suppressRefund(event.getView().getTopInventory());
            refundChangedGrid(player, event.getView().getTopInventory());
            recipeService.mutate(editorRecipe, recipe -> recipe.enabled(!recipe.enabled()));
            recipeService.openEditor(player, editorRecipe);
        } else if (recipeService.isToggleTypeSlot(event.getRawSlot())) {
            recipeService.suppressRefund(event.getView().getTopInventory());
            // Unlike the other buttons, this one passes the grid to toggleTypeFromGrid instead of
            // refunding it.
            recipeService.toggleTypeFromGrid(editorRecipe, event.getView().getTopInventory());
            recipeService.openEditor(player, editorRecipe);
        } else if (recipeService.isAmountSlot(event.getRawSlot())) {
            recipeService.suppressRefund(event.getView().getTopInventory());
            refundChangedGrid(player, event.getView().getTopInventory());
            // Stored before closing, so the player's next chat message is read as the amount in
            // onChat.
            pendingAmountEdits.put(player.getUniqueId(), editorRecipe);
            player.closeInventory();
            plugin.messages().send(player, "recipe.amount-prompt", Map.of("recipe", editorRecipe));
        } else if (recipeService.isBackSlot(event.getRawSlot())) {
            recipeService.suppressRefund(event.getView().getTopInventory());
            refundChangedGrid(player, event.getView().getTopInventory());
            recipeService.openList(player);
        }
    }

    /**
     * Cancels the whole drag if any covered slot is in the top inventory and is either in the list
     * menu or outside an editor's grid. For example, a drag across two grid slots and a button
     * slot is cancelled entirely.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof RecipeInventoryHolder holder)) return;
        int topSize = event.getView().getTopInventory().getSize();
        for (int slot : event.getRawSlots()) {
            if (slot < topSize && (holder.isList() || !recipeService.isGridSlot(slot))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!(event.getInventory().getHolder() instanceof RecipeInventoryHolder holder)) return;
        // Confirmation inventories are resolved by clicks. Closing one without choosing refunds the
        // pending editor's grid, as Discard does.
        if (holder.isConfirmation()) {
            Inventory pending = pendingCloseConfirmations.remove(player.getUniqueId());
            if (pending != null) {
                refundChangedGrid(player, pending);
                plugin.messages().send(player, "recipe.unsaved-refunded");
            }
            return;
        }
        // List menus need nothing here. Saved or suppressed editors were handled by the button
        // that closed them.
        if (holder.isList() || holder.saved() || holder.suppressRefund()) return;
        // An editor whose grid is unchanged closes quietly.
        if (!recipeService.hasGridChanges(event.getInventory())) return;
        // On the first close with changes, the editor inventory is parked for the player. The
        // confirmation menu is opened through the player's scheduler rather than inside this close
        // event.
        if (!holder.confirmClose()) {
            recipeService.requireCloseConfirmation(event.getInventory());
            plugin.messages().send(player, "recipe.close-confirm");
            pendingCloseConfirmations.put(player.getUniqueId(), event.getInventory());
            player.getScheduler().run(plugin, task -> recipeService.openCloseConfirmation(player, holder.recipeId()), null);
            return;
        }
        // Once the holder's confirmClose flag is set, a later close with changes refunds at once
        // without asking again.
        refundChangedGrid(player, event.getInventory());
        plugin.messages().send(player, "recipe.unsaved-refunded");
    }

    /**
     * Leaving drops an unanswered amount prompt, and returns the grid of an editor that was closed
     * with changes as the player left.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pendingAmountEdits.remove(event.getPlayer().getUniqueId());
        Inventory pending = pendingCloseConfirmations.remove(event.getPlayer().getUniqueId());
        // Refunds to the leaving player; any overflow is dropped at their location by
        // refundChangedGrid.
        if (pending != null) {
            refundChangedGrid(event.getPlayer(), pending);
        }
    }

    /**
     * Only the first chat message after an amount prompt is consumed. The entry is removed at
     * once, so later messages chat normally.
     */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        String recipeId = pendingAmountEdits.remove(player.getUniqueId());
        if (recipeId == null) return;
        // Cancelled so the typed amount is not broadcast as chat.
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // The rest runs on the player's scheduler because this event fires asynchronously, and
        // inventory work belongs on the player's thread.
        player.getScheduler().run(plugin, task -> {
            if (input.equalsIgnoreCase("cancel")) {
                recipeService.openEditor(player, recipeId);
                return;
            }
            try {
                int amount = Integer.parseInt(input);
                // Accepts 1 to 64. For example, "16" sets 16, while "0", "65" or "abc" send
                // invalid-number and leave the amount unchanged.
                if (amount < 1 || amount > 64) {
                    plugin.messages().send(player, "invalid-number", Map.of("value", input));
                } else {
                    recipeService.setResultAmount(recipeId, amount);
                    plugin.messages().send(player, "recipe.amount-set", Map.of("recipe", recipeId, "amount", Integer.toString(amount)));
                }
            } catch (NumberFormatException exception) {
                plugin.messages().send(player, "invalid-number", Map.of("value", input));
            }
            // Every path reopens the editor, whatever the player typed; "cancel" does so without a
            // message.
            recipeService.openEditor(player, recipeId);
        }, null);
    }

    /**
     * Clears each grid slot whose item differs from the snapshot and gives that item to the
     * player, dropping what does not fit at their feet. For example, if the snapshot held 1
     * diamond and the slot now holds 3, all 3 are returned and the slot is emptied. Without a
     * snapshot, every non-empty grid item is returned. Inventories with other holders are ignored.
     */
    private void refundChangedGrid(Player player, Inventory inventory) {
        if (!(inventory.getHolder() instanceof RecipeInventoryHolder holder)) return;
        ItemStack[] originalGrid = holder.originalGrid();
        for (int i = 0; i < RecipeService.GRID_SLOTS.length; i++) {
            int slot = RecipeService.GRID_SLOTS[i];
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            if (sameItem(originalGrid, i, item)) continue;
            inventory.setItem(slot, null);
            player.getInventory().addItem(item).values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }

    /**
     * An item counts as unchanged only if its amount matches and isSimilar holds. If there is no
     * snapshot, or the index is past its end, the item counts as changed.
     */
    private boolean sameItem(ItemStack[] originalGrid, int index, ItemStack item) {
        if (originalGrid == null || index >= originalGrid.length) return false;
        ItemStack original = originalGrid[index];
        // An empty snapshot slot matches only an empty item.
        if (original == null || original.getType().isAir()) return item == null || item.getType().isAir();
        if (item == null || item.getType().isAir()) return false;
        return original.getAmount() == item.getAmount() && original.isSimilar(item);
    }
}
