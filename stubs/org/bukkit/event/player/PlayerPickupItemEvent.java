// Stand-in for the Bukkit API's PlayerPickupItemEvent (no registry serves the Paper API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerPickupItemEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;

    public PlayerPickupItemEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItemStack() {
        return item;
    }
}
