// Stand-in for the Bukkit API's ShapedRecipe (no registry serves the Paper API).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] shape = new String[0];
    private final Map<Character, Material> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result;
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return shape.clone(); }
    public Map<Character, Material> getIngredientMap() { return ingredients; }

    /**
     * Any rows are accepted here, while Bukkit requires one to three rows of equal length, each at
     * most three characters.
     */
    public ShapedRecipe shape(String... shape) {
        this.shape = shape.clone();
        return this;
    }

    /** As on a server, the symbol must appear in the shape. */
    public ShapedRecipe setIngredient(char key, Material material) {
        if (String.join("", shape).indexOf(key) < 0) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, material);
        return this;
    }
}
