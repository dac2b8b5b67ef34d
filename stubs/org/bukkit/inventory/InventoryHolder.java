// Stand-in for the Bukkit API's InventoryHolder (no registry serves the Paper API).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
