// Stand-in for the Bukkit API's Recipe (no registry serves the Paper API).
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public interface Recipe {
    NamespacedKey getKey();

    ItemStack getResult();
}
