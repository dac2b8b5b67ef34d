/*
 * Mutable definition of one custom recipe: a fixed id, an enabled flag, a shaped or shapeless
 * layout, what it produces and how much, and a reason string whose presence marks the recipe
 * invalid.
 */
package dev.astra.lifesteal.recipe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LifestealRecipe {
    private final String id;
    private boolean enabled;
    private LifestealRecipeType type;
    private RecipeResultType resultType;
    private int resultAmount;
    private double heartAmount;
    private List<String> shape;
    private Map<Character, RecipeIngredient> shapedIngredients;
    private List<RecipeIngredient> shapelessIngredients;
    private String invalidReason;

    /**
     * New recipes start disabled, yield one result worth 1.0 hearts, and have an empty
     * three-by-three shape of spaces with no ingredients.
     */
    public LifestealRecipe(String id, RecipeResultType resultType, LifestealRecipeType type) {
        this.id = id;
        this.enabled = false;
        this.type = type;
        this.resultType = resultType;
        this.resultAmount = 1;
        this.heartAmount = 1.0D;
        // List.of is immutable, so it is wrapped in an ArrayList to make the list returned by
        // shape() modifiable.
        this.shape = new ArrayList<>(List.of("   ", "   ", "   "));
        // LinkedHashMap keeps the ingredient keys in the order they were added.
        this.shapedIngredients = new LinkedHashMap<>();
        this.shapelessIngredients = new ArrayList<>();
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LifestealRecipeType type() {
        return type;
    }

    public void type(LifestealRecipeType type) {
        this.type = type;
    }

    public RecipeResultType resultType() {
        return resultType;
    }

    public void resultType(RecipeResultType resultType) {
        this.resultType = resultType;
    }

    public int resultAmount() {
        return resultAmount;
    }

    public void resultAmount(int resultAmount) {
        this.resultAmount = resultAmount;
    }

    public double heartAmount() {
        return heartAmount;
    }

    public void heartAmount(double heartAmount) {
        this.heartAmount = heartAmount;
    }

    /**
     * Returns the live list, not a copy, so any change made through it changes this recipe.
     */
    public List<String> shape() {
        return shape;
    }

    /**
     * Stores a shallow copy, so later edits to the caller's list do not reach this recipe. A null
     * argument throws NullPointerException, as the same-style setters below also do.
     */
    public void shape(List<String> shape) {
        this.shape = new ArrayList<>(shape);
    }

    public Map<Character, RecipeIngredient> shapedIngredients() {
        return shapedIngredients;
    }

    public void shapedIngredients(Map<Character, RecipeIngredient> shapedIngredients) {
        this.shapedIngredients = new LinkedHashMap<>(shapedIngredients);
    }

    public List<RecipeIngredient> shapelessIngredients() {
        return shapelessIngredients;
    }

    public void shapelessIngredients(List<RecipeIngredient> shapelessIngredients) {
        this.shapelessIngredients = new ArrayList<>(shapelessIngredients);
    }

    public String invalidReason() {
        return invalidReason;
    }

    public void invalidReason(String invalidReason) {
        this.invalidReason = invalidReason;
    }

    /**
     * A recipe is valid unless a non-blank reason has been recorded. A reason made only of spaces
     * still counts as valid.
     */
    public boolean valid() {
        return invalidReason == null || invalidReason.isBlank();
    }
}
