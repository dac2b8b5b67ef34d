/*
 * Chooses whether a recipe needs a fixed grid shape or any arrangement.
 */
package dev.astra.lifesteal.recipe;

public enum LifestealRecipeType {
    SHAPED,
    SHAPELESS
}
