/*
 * Names the two kinds of result a custom recipe can produce.
 */
package dev.astra.lifesteal.recipe;

public enum RecipeResultType { WITHDRAWN_HEART, REVIVE_BEACON }
