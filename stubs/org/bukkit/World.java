// Stand-in for the Bukkit API's World (no registry serves the Paper API): a name and the items dropped in it.
package org.bukkit;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Deque<ItemStack> dropped = new ArrayDeque<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Deque<ItemStack> dropped() {
        return dropped;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item.clone());
        Bukkit.getServer().print("[" + name + "] dropped " + item);
    }
}
