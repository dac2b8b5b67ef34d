/*
 * Wraps a single Bukkit Material as one recipe ingredient.
 */
package dev.astra.lifesteal.recipe;

import org.bukkit.Material;

public record RecipeIngredient(Material material) {
}
