// Stand-in for the Bukkit API's InventoryView (no registry serves the Paper API): raw slots count the top
// inventory first, then the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() { return player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }

    public Inventory inventory(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    public int slot(int rawSlot) {
        return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < 0 ? null : inventory(rawSlot).getItem(slot(rawSlot));
    }
}
