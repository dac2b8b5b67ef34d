// Stand-in for the Bukkit API's ShapelessRecipe (no registry serves the Paper API).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<Material> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
    public List<Material> getIngredientList() { return ingredients; }

    /**
     * This stub sets no limit, while Bukkit throws once a recipe would hold more than nine
     * ingredients.
     */
    public ShapelessRecipe addIngredient(Material material) {
        ingredients.add(material);
        return this;
    }
}
