// Stand-in for the Bukkit API's HumanEntity (no registry serves the Paper API).
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();

    /** Fires InventoryCloseEvent for a view that is already open. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
