// Stand-in for the Bukkit API's PlayerInventory (no registry serves the Paper API): 36 slots, the main hand
// is slot 0.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, null);
    }

    /** The live stack, so setAmount on it changes the slot; an empty hand gives a new AIR stack. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
