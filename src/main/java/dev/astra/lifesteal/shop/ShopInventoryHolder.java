/*
 * Tags an inventory as a shop screen and records whether it is the editor; getInventory returns
 * null until inventory(...) has been called.
 */
package dev.astra.lifesteal.shop;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ShopInventoryHolder implements InventoryHolder {
    private final boolean editor;
    private Inventory inventory;

    public ShopInventoryHolder(boolean editor) {
        this.editor = editor;
    }

    public boolean editor() {
        return this.editor;
    }

    public void inventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }
}
