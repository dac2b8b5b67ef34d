/*
 * Marks a custom inventory as one of the recipe menus and carries that menu's state: its mode
 * (list, editor or close confirmation), the recipe id, and flags that decide what closing an
 * editor does. RecipeListener recognises these menus by checking that an inventory's holder is of
 * this type. getInventory() returns null until inventory(...) attaches the inventory. The original
 * grid snapshot lets RecipeListener refund only the grid items that differ from it.
 */
package dev.astra.lifesteal.recipe;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class RecipeInventoryHolder implements InventoryHolder {
    private final Mode mode;
    private final String recipeId;
    private Inventory inventory;
    private boolean saved;
    private boolean suppressRefund;
    private boolean confirmClose;
    /**
     * Stored as given; RecipeListener compares it slot by slot with the current grid.
     */
    private ItemStack[] originalGrid;

    public enum Mode { LIST, EDITOR, CONFIRM_CLOSE }

    /**
     * The public constructor always builds an editor; the list and confirmation modes come from
     * the factories.
     */
    public RecipeInventoryHolder(String recipeId) { this(Mode.EDITOR, recipeId); }
    /**
     * The list menu has no recipe, so recipeId() returns null for it.
     */
    public static RecipeInventoryHolder list() { return new RecipeInventoryHolder(Mode.LIST, null); }
    public static RecipeInventoryHolder confirmClose(String recipeId) { return new RecipeInventoryHolder(Mode.CONFIRM_CLOSE, recipeId); }
    private RecipeInventoryHolder(Mode mode, String recipeId) { this.mode = mode; this.recipeId = recipeId; }
    public Mode mode() { return mode; }
    public boolean isList() { return mode == Mode.LIST; }
    public boolean isConfirmation() { return mode == Mode.CONFIRM_CLOSE; }
    public String recipeId() { return recipeId; }
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    public boolean saved() { return saved; }
    public void saved(boolean saved) { this.saved = saved; }
    public boolean suppressRefund() { return suppressRefund; }
    public void suppressRefund(boolean suppressRefund) { this.suppressRefund = suppressRefund; }
    public boolean confirmClose() { return confirmClose; }
    public void confirmClose(boolean confirmClose) { this.confirmClose = confirmClose; }
    public ItemStack[] originalGrid() { return originalGrid; }
    public void originalGrid(ItemStack[] originalGrid) { this.originalGrid = originalGrid; }
    @Override public Inventory getInventory() { return inventory; }
}
