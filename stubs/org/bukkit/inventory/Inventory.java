// Stand-in for the Bukkit API's Inventory (no registry serves the Paper API): slots of live stacks.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public Component title() { return title; }

    /** The live stack, or null; a stack whose amount fell to 0 empties its slot. */
    public ItemStack getItem(int slot) {
        ItemStack item = items[slot];
        if (item != null && (item.getAmount() <= 0 || item.getType().isAir())) {
            items[slot] = null;
        }
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    /** Stacks onto similar items up to 64, then fills empty slots; returns by argument index what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack rest = stacks[index].clone();
            for (int slot = 0; slot < items.length && rest.getAmount() > 0; slot++) {
                ItemStack item = getItem(slot);
                if (item != null && item.isSimilar(rest)) {
                    int moved = Math.min(64 - item.getAmount(), rest.getAmount());
                    item.setAmount(item.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < items.length && rest.getAmount() > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(64, rest.getAmount()));
                    items[slot] = placed;
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
            if (rest.getAmount() > 0) {
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }
}
