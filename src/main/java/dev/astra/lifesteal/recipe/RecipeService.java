/*
 * Keeps the lifesteal crafting recipes from recipes.yml in an in-memory map keyed by lowercased
 * id. It registers the enabled, valid ones with the server and builds chest-inventory screens for
 * listing and editing them. Each change path (saveFromGrid, toggleTypeFromGrid, create, delete,
 * mutate) edits the in-memory recipe, validates it, and writes the whole map back with save. It
 * then calls loadAndRegister, which removes the server recipes it added before, rereads the file
 * and registers afresh. The editor holds a 3x3 block of slots that is converted to a lettered
 * shape or a shapeless list, and its RecipeInventoryHolder records the starting grid so unsaved
 * edits can be detected.
 */
package dev.astra.lifesteal.recipe;

import dev.astra.lifesteal.AstraLifestealPlugin;
import dev.astra.lifesteal.service.ItemService;
import dev.astra.lifesteal.util.ItemComponents;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.TooltipDisplay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.persistence.PersistentDataType;

public final class RecipeService {
    /**
     * The 3x3 editing block inside a nine-column chest: index i maps to grid row i / 3 and column
     * i % 3, so index 4 is slot 20, the centre cell.
     */
    public static final int[] GRID_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    private static final int RESULT_SLOT = 24;
    private static final int SAVE_SLOT = 43;
    private static final int TOGGLE_ENABLED_SLOT = 39;
    private static final int TOGGLE_TYPE_SLOT = 40;
    private static final int AMOUNT_SLOT = 41;
    private static final int BACK_SLOT = 45;
    /**
     * These two slots index the 27-slot confirmation inventory, not the editor, so 11 coinciding
     * with a grid slot number does not clash as long as callers tell the inventories apart by
     * their holder.
     */
    private static final int CONFIRM_DISCARD_SLOT = 11;
    private static final int CONFIRM_CANCEL_SLOT = 15;

    private final AstraLifestealPlugin plugin;
    private final ItemService itemService;
    /**
     * Keys are lowercased ids, while each recipe keeps the id as written; insertion order is kept
     * so the list view and the saved file follow file order.
     */
    private final Map<String, LifestealRecipe> recipes = new LinkedHashMap<>();
    /**
     * Only keys this service added to the server, so unregisterRecipes never removes recipes it
     * did not register.
     */
    private final Set<NamespacedKey> registeredKeys = new HashSet<>();
    /**
     * Tags control items in the editor and confirmation screens with their recipe id, separately
     * from list entries tagged by recipeListKey.
     */
    private final NamespacedKey recipeEditorKey;
    private final NamespacedKey recipeListKey;
    /**
     * Set by load; save and every mutator write through recipeConfig, so load must have run at
     * least once before any of them.
     */
    private File recipeFile;
    private YamlConfiguration recipeConfig;

    public RecipeService(AstraLifestealPlugin plugin, ItemService itemService) {
        this.plugin = plugin;
        this.itemService = itemService;
        this.recipeEditorKey = new NamespacedKey(plugin, "recipe_editor");
        this.recipeListKey = new NamespacedKey(plugin, "recipe_list_entry");
    }

    /**
     * Unregistering comes first because registeredKeys describes the previous map; registering
     * last uses the freshly read and validated recipes.
     */
    public void loadAndRegister() {
        unregisterRecipes();
        load();
        registerRecipes();
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        recipeFile = new File(plugin.getDataFolder(), "recipes.yml");
        if (!recipeFile.exists()) {
            // Copies the bundled default file only when none exists, so edits on disk are never
            // overwritten.
            plugin.saveResource("recipes.yml", false);
        }
        recipeConfig = YamlConfiguration.loadConfiguration(recipeFile);
        // Clearing before parsing means an id removed from the file disappears from memory too.
        recipes.clear();
        ConfigurationSection section = recipeConfig.getConfigurationSection("recipes");
        if (section == null) {
            return;
        }
        // Each recipe's type and result names go through Enum.valueOf in readRecipe, so an unknown
        // name throws and stops the loop with the map already partly filled.
        for (String id : section.getKeys(false)) {
            LifestealRecipe recipe = readRecipe(id, section.getConfigurationSection(id));
            // Invalid recipes are kept with a reason rather than dropped, so the list view can
            // show why they are not registered.
            validate(recipe);
            // Two ids differing only in case share one key, and the later one in the file replaces
            // the earlier.
            recipes.put(id.toLowerCase(Locale.ROOT), recipe);
        }
    }

    public void save() {
        // Wiping the whole section first drops recipes and ingredient letters that no longer
        // exist; every recipe is then rewritten from memory.
        recipeConfig.set("recipes", null);
        for (LifestealRecipe recipe : recipes.values()) {
            // The path uses the id as written, not the lowercased map key, so the file keeps its
            // original casing.
            String path = "recipes." + recipe.id();
            recipeConfig.set(path + ".enabled", recipe.enabled());
            recipeConfig.set(path + ".type", recipe.type().name());
            recipeConfig.set(path + ".result.item", recipe.resultType().name());
            recipeConfig.set(path + ".result.amount", recipe.resultAmount());
            // Hearts are written only for heart results; readRecipe falls back to 1.0 when the key
            // is absent.
            if (recipe.resultType() == RecipeResultType.WITHDRAWN_HEART) {
                recipeConfig.set(path + ".result.hearts", recipe.heartAmount());
            }
            if (recipe.type() == LifestealRecipeType.SHAPED) {
                recipeConfig.set(path + ".shape", recipe.shape());
                for (Map.Entry<Character, RecipeIngredient> entry : recipe.shapedIngredients().entrySet()) {
                    recipeConfig.set(path + ".ingredients." + entry.getKey() + ".material", entry.getValue().material().name());
                }
            } else {
                // Stored as a list of single-entry maps so readRecipe can read it back with
                // getMapList.
                List<Map<String, String>> ingredients = new ArrayList<>();
                for (RecipeIngredient ingredient : recipe.shapelessIngredients()) {
                    ingredients.add(Map.of("material", ingredient.material().name()));
                }
                recipeConfig.set(path + ".ingredients", ingredients);
            }
        }
        try {
            recipeConfig.save(recipeFile);
        } catch (IOException exception) {
            // An I/O failure surfaces as an unchecked exception, and callers continue only when
            // the write succeeded.
            throw new RuntimeException("Could not save recipes.yml", exception);
        }
    }

    public void registerRecipes() {
        for (LifestealRecipe recipe : recipes.values()) {
            // Disabled recipes are skipped silently, while invalid ones log their reason whether
            // enabled or not.
            if (!recipe.enabled() || !recipe.valid()) {
                if (!recipe.valid()) {
                    plugin.getLogger().warning("Skipping invalid recipe " + recipe.id() + ": " + recipe.invalidReason());
                }
                continue;
            }
            NamespacedKey key = key(recipe.id());
            ItemStack result = result(recipe);
            if (recipe.type() == LifestealRecipeType.SHAPED) {
                ShapedRecipe shaped = new ShapedRecipe(key, result);
                // The shape rows become the three pattern strings, with spaces marking empty
                // cells; each letter then gets its material below.
                shaped.shape(recipe.shape().toArray(String[]::new));
                recipe.shapedIngredients().forEach((symbol, ingredient) -> shaped.setIngredient(symbol, ingredient.material()));
                Bukkit.addRecipe(shaped);
            } else {
                ShapelessRecipe shapeless = new ShapelessRecipe(key, result);
                for (RecipeIngredient ingredient : recipe.shapelessIngredients()) {
                    shapeless.addIngredient(ingredient.material());
                }
                Bukkit.addRecipe(shapeless);
            }
            // The key is remembered only after Bukkit.addRecipe returns, so unregisterRecipes
            // removes exactly the recipes that were added.
            registeredKeys.add(key);
        }
    }

    public void unregisterRecipes() {
        for (NamespacedKey key : registeredKeys) {
            Bukkit.removeRecipe(key);
        }
        registeredKeys.clear();
    }

    public void openList(Player player) {
        // A list-type holder marks this inventory as the overview, so click handlers can tell it
        // from an editor.
        RecipeInventoryHolder holder = RecipeInventoryHolder.list();
        Inventory inventory = Bukkit.createInventory(holder, 54, plugin.miniMessage().deserialize("<dark_red>Recipe Editor"));
        holder.inventory(inventory);
        for (LifestealRecipe recipe : recipes.values()) {
            // The icon is the real crafted result, built the same way as the registered recipe
            // output.
            ItemStack item = result(recipe);
            item.editMeta(meta -> {
                meta.displayName(itemText((recipe.valid() ? "<green>" : "<red>") + recipe.id()));
                meta.lore(List.of(
                    itemText("<dark_gray>Recipe settings"),
                    itemText("<gray>Type: <white>" + recipe.type().name().toLowerCase(Locale.ROOT)),
                    itemText("<gray>Status: " + (recipe.enabled() ? "<green>Enabled" : "<red>Disabled")),
                    itemText(recipe.valid() ? "<gray>Validity: <green>Valid" : "<gray>Validity: <red>" + recipe.invalidReason()),
                    Component.empty(),
                    itemText("<gray>Left-click: <white>Edit recipe"),
                    itemText("<gray>Right-click: <white>Toggle enabled")
                ));
                // The id stored here is what recipeIdFromListItem later reads back when the entry
                // is clicked.
                meta.getPersistentDataContainer().set(recipeListKey, PersistentDataType.STRING, recipe.id());
            });
            // addItem fills from slot 0 onward, so at most 54 recipes fit in this view.
            inventory.addItem(item);
        }
        player.openInventory(inventory);
    }

    public void openEditor(Player player, String id) {
        LifestealRecipe recipe = recipes.get(id.toLowerCase(Locale.ROOT));
        if (recipe == null) {
            plugin.messages().send(player, "recipe.missing");
            return;
        }
        // The holder carries the recipe id so later clicks and close events know which recipe the
        // grid belongs to.
        RecipeInventoryHolder holder = new RecipeInventoryHolder(recipe.id());
        Inventory inventory = Bukkit.createInventory(holder, 54, plugin.miniMessage().deserialize("<dark_red>Recipe: <white>" + recipe.id()));
        holder.inventory(inventory);
        ItemStack marker = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        marker.editMeta(meta -> meta.displayName(ItemComponents.noDefaultItalics(Component.text(" "))));
        marker.setData(DataComponentTypes.TOOLTIP_DISPLAY, TooltipDisplay.tooltipDisplay().hideTooltip(true));
        // Every slot is first covered with tooltip-less panes, then the nine grid slots are
        // emptied so only they accept items.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, marker);
        }
        for (int slot : GRID_SLOTS) {
            inventory.setItem(slot, null);
        }
        fillGrid(inventory, recipe);
        // Remember the initial grid so unsaved changes can be detected on close
        holder.originalGrid(snapshotGrid(inventory));
        // The result and the controls are placed after the snapshot, and they sit outside the
        // grid, so they never count as grid changes.
        inventory.setItem(RESULT_SLOT, result(recipe));
        // Each control is tagged with the recipe id through control, so recipeIdFromEditorItem
        // works on any of them.
        inventory.setItem(SAVE_SLOT, control(Material.LIME_DYE, "<green>Save", List.of("<gray>Save the current grid to recipes.yml."), recipe.id()));
        inventory.setItem(TOGGLE_ENABLED_SLOT, control(recipe.enabled() ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                recipe.enabled() ? "<green>Enabled" : "<red>Disabled",
                List.of("<gray>Current state: " + (recipe.enabled() ? "<green>Enabled" : "<red>Disabled"), "<gray>Click to toggle."), recipe.id()));
        inventory.setItem(TOGGLE_TYPE_SLOT, control(recipe.type() == LifestealRecipeType.SHAPED ? Material.CRAFTING_TABLE : Material.CHEST,
                "<yellow>Type: <white>" + recipe.type().name().toLowerCase(Locale.ROOT),
                List.of("<gray>Current type: <white>" + recipe.type().name().toLowerCase(Locale.ROOT), "<gray>Click to switch type."), recipe.id()));
        inventory.setItem(AMOUNT_SLOT, control(Material.ANVIL,
                "<yellow>Amount: <white>" + recipe.resultAmount(), List.of("<gray>Current result amount: <white>" + recipe.resultAmount(), "<gray>Click to set amount in chat."), recipe.id()));
        inventory.setItem(BACK_SLOT, control(Material.ARROW, "<gray>Back", List.of("<gray>Return to the recipe list."), recipe.id()));
        player.openInventory(inventory);
    }

    public void openCloseConfirmation(Player player, String recipeId) {
        RecipeInventoryHolder holder = RecipeInventoryHolder.confirmClose(recipeId);
        // Uses the same holder type as the editor but is built by confirmClose, so it carries the
        // recipe id without a grid snapshot.
        Inventory inventory = Bukkit.createInventory(holder, 27, plugin.miniMessage().deserialize("<dark_red>Discard changes?"));
        holder.inventory(inventory);
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(ItemComponents.noDefaultItalics(Component.text(" "))));
        filler.setData(DataComponentTypes.TOOLTIP_DISPLAY, TooltipDisplay.tooltipDisplay().hideTooltip(true));
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
        inventory.setItem(CONFIRM_DISCARD_SLOT, control(Material.RED_CONCRETE, "<red>Discard",
                List.of("<gray>Refund grid items and close."), recipeId));
        inventory.setItem(CONFIRM_CANCEL_SLOT, control(Material.LIME_CONCRETE, "<green>Keep Editing",
                List.of("<gray>Return to the recipe editor."), recipeId));
        player.openInventory(inventory);
    }

    /**
     * Returns false for an unknown id. Otherwise the grid replaces the recipe's shape and
     * ingredients, and the recipe is saved even if validation marks it invalid, in which case
     * registerRecipes skips it.
     */
    public boolean saveFromGrid(String id, Inventory inventory) {
        LifestealRecipe recipe = recipes.get(id.toLowerCase(Locale.ROOT));
        if (recipe == null) {
            return false;
        }
        readGridIntoRecipe(recipe, inventory);
        validate(recipe);
        save();
        loadAndRegister();
        return true;
    }

    /**
     * Returns false for an unknown id, and otherwise flips between shaped and shapeless, saving
     * and reloading like saveFromGrid.
     */
    public boolean toggleTypeFromGrid(String id, Inventory inventory) {
        LifestealRecipe recipe = recipes.get(id.toLowerCase(Locale.ROOT));
        if (recipe == null) {
            return false;
        }
        // The grid is read under the current type before switching, so the layout is interpreted
        // in the form the player was editing, and again after, so the new type keeps its ingredients.
        readGridIntoRecipe(recipe, inventory);
        recipe.type(recipe.type() == LifestealRecipeType.SHAPED
                ? LifestealRecipeType.SHAPELESS
                : LifestealRecipeType.SHAPED);
        readGridIntoRecipe(recipe, inventory);
        validate(recipe);
        save();
        loadAndRegister();
        return true;
    }

    /**
     * An id whose lowercased form already exists replaces that entry. The returned object is the
     * one built here, but loadAndRegister fills the map with newly read instances.
     */
    public LifestealRecipe create(String id, RecipeResultType result, LifestealRecipeType type) {
        LifestealRecipe recipe = new LifestealRecipe(id, result, type);
        validate(recipe);
        recipes.put(id.toLowerCase(Locale.ROOT), recipe);
        save();
        loadAndRegister();
        return recipe;
    }

    /**
     * Reports whether anything was removed; the file and server recipes are touched only when an
     * entry existed.
     */
    public boolean delete(String id) {
        boolean removed = recipes.remove(id.toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            save();
            loadAndRegister();
        }
        return removed;
    }

    /**
     * The consumer edits the live map entry, and the change is then validated, written and
     * reloaded. After that the map holds fresh instances, so a recipe reference held from earlier
     * is no longer the stored one.
     */
    public boolean mutate(String id, Consumer<LifestealRecipe> consumer) {
        LifestealRecipe recipe = recipes.get(id.toLowerCase(Locale.ROOT));
        if (recipe == null) {
            return false;
        }
        consumer.accept(recipe);
        validate(recipe);
        save();
        loadAndRegister();
        return true;
    }

    public Optional<LifestealRecipe> recipe(String id) {
        return Optional.ofNullable(recipes.get(id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Ids are returned in their written case and in map order, as an unmodifiable list from
     * Stream.toList.
     */
    public Collection<String> recipeIds() {
        return recipes.values().stream().map(LifestealRecipe::id).toList();
    }

    public String recipeIdFromListItem(ItemStack item) {
        // Yields null for a null item, an item without meta, or one lacking the list tag.
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer().get(recipeListKey, PersistentDataType.STRING);
    }

    public String recipeIdFromEditorItem(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null : item.getItemMeta().getPersistentDataContainer().get(recipeEditorKey, PersistentDataType.STRING);
    }

    /**
     * A linear check over the nine grid slots.
     */
    public boolean isGridSlot(int slot) {
        for (int gridSlot : GRID_SLOTS) {
            if (gridSlot == slot) return true;
        }
        return false;
    }

    public boolean isSaveSlot(int slot) {
        return slot == SAVE_SLOT;
    }

    public boolean isToggleEnabledSlot(int slot) {
        return slot == TOGGLE_ENABLED_SLOT;
    }

    public boolean isToggleTypeSlot(int slot) {
        return slot == TOGGLE_TYPE_SLOT;
    }

    public boolean isAmountSlot(int slot) {
        return slot == AMOUNT_SLOT;
    }

    public boolean isBackSlot(int slot) {
        return slot == BACK_SLOT;
    }

    public boolean isConfirmDiscardSlot(int slot) {
        return slot == CONFIRM_DISCARD_SLOT;
    }

    public boolean isConfirmCancelSlot(int slot) {
        return slot == CONFIRM_CANCEL_SLOT;
    }

    /**
     * Marks the editor's holder only when the inventory really belongs to a recipe screen, and
     * ignores other inventories; the flag takes effect wherever the holder is read.
     */
    public void markSaved(Inventory inventory) {
        if (inventory.getHolder() instanceof RecipeInventoryHolder holder) {
            holder.saved(true);
        }
    }

    public void suppressRefund(Inventory inventory) {
        if (inventory.getHolder() instanceof RecipeInventoryHolder holder) {
            holder.suppressRefund(true);
        }
    }

    public void requireCloseConfirmation(Inventory inventory) {
        if (inventory.getHolder() instanceof RecipeInventoryHolder holder) {
            holder.confirmClose(true);
        }
    }

    /**
     * Returns false for non-recipe inventories. A missing or wrong-length snapshot counts as
     * changed, so a screen without a recorded grid is treated as unsaved.
     */
    public boolean hasGridChanges(Inventory inventory) {
        if (!(inventory.getHolder() instanceof RecipeInventoryHolder holder)) {
            return false;
        }
        ItemStack[] originalGrid = holder.originalGrid();
        if (originalGrid == null || originalGrid.length != GRID_SLOTS.length) {
            return true;
        }
        for (int i = 0; i < GRID_SLOTS.length; i++) {
            // Compares slot by slot against the snapshot taken when the editor opened.
            if (!sameItem(originalGrid[i], inventory.getItem(GRID_SLOTS[i]))) {
                return true;
            }
        }
        return false;
    }

    public boolean setResultAmount(String id, int amount) {
        return mutate(id, recipe -> recipe.resultAmount(amount));
    }

    /**
     * Stack sizes are ignored, so only the material in each occupied grid slot matters.
     */
    private void readGridIntoRecipe(LifestealRecipe recipe, Inventory inventory) {
        if (recipe.type() == LifestealRecipeType.SHAPED) {
            Map<Material, Character> symbols = new LinkedHashMap<>();
            Map<Character, RecipeIngredient> ingredients = new LinkedHashMap<>();
            StringBuilder[] rows = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
            // Letters are given in slot order, so at most nine distinct materials use 'A' through
            // 'I'.
            char next = 'A';
            for (int i = 0; i < GRID_SLOTS.length; i++) {
                ItemStack item = inventory.getItem(GRID_SLOTS[i]);
                if (item == null || item.getType() == Material.AIR) {
                    // For example, diamonds in slots 0 and 2 and gold in slot 4 give rows "A A", "
                    // B ", "   " with A for diamond and B for gold.
                    rows[i / 3].append(' ');
                    continue;
                }
                // Each distinct material gets its own letter, starting at 'A'
                Character symbol = symbols.get(item.getType());
                if (symbol == null) {
                    symbol = next++;
                    symbols.put(item.getType(), symbol);
                    ingredients.put(symbol, new RecipeIngredient(item.getType()));
                }
                rows[i / 3].append(symbol);
            }
            // The shape is always three rows of three, so an empty grid passes the shape check and
            // is flagged only for having no ingredients.
            recipe.shape(List.of(rows[0].toString(), rows[1].toString(), rows[2].toString()));
            recipe.shapedIngredients(ingredients);
        } else {
            // One entry per occupied slot, so a material placed twice counts twice.
            List<RecipeIngredient> ingredients = new ArrayList<>();
            for (int slot : GRID_SLOTS) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && item.getType() != Material.AIR) {
                    ingredients.add(new RecipeIngredient(item.getType()));
                }
            }
            recipe.shapelessIngredients(ingredients);
        }
    }

    private LifestealRecipe readRecipe(String id, ConfigurationSection section) {
        // Missing values default to a heart result and a shaped type, and names are uppercased
        // before Enum.valueOf, which throws on unknown names.
        RecipeResultType resultType = RecipeResultType.valueOf(section.getString("result.item", "WITHDRAWN_HEART").toUpperCase(Locale.ROOT));
        LifestealRecipeType type = LifestealRecipeType.valueOf(section.getString("type", "SHAPED").toUpperCase(Locale.ROOT));
        LifestealRecipe recipe = new LifestealRecipe(id, resultType, type);
        recipe.enabled(section.getBoolean("enabled", false));
        recipe.resultAmount(section.getInt("result.amount", 1));
        // Hearts are read for every result type, so the field always has a value even when the
        // result does not use it.
        recipe.heartAmount(section.getDouble("result.hearts", 1.0));
        if (type == LifestealRecipeType.SHAPED) {
            recipe.shape(section.getStringList("shape"));
            Map<Character, RecipeIngredient> ingredients = new LinkedHashMap<>();
            ConfigurationSection ingredientSection = section.getConfigurationSection("ingredients");
            if (ingredientSection != null) {
                for (String key : ingredientSection.getKeys(false)) {
                    Material material = Material.matchMaterial(ingredientSection.getString(key + ".material", ""));
                    // Unrecognised material names are dropped silently, which can leave a recipe
                    // with no ingredients, and validate then flags it.
                    if (material != null) {
                        // Only the first character of each ingredient key is used as the symbol.
                        ingredients.put(key.charAt(0), new RecipeIngredient(material));
                    }
                }
            }
            recipe.shapedIngredients(ingredients);
        } else {
            List<RecipeIngredient> ingredients = new ArrayList<>();
            for (Map<?, ?> map : section.getMapList("ingredients")) {
                Material material = Material.matchMaterial(String.valueOf(map.get("material")));
                if (material != null) {
                    ingredients.add(new RecipeIngredient(material));
                }
            }
            recipe.shapelessIngredients(ingredients);
        }
        return recipe;
    }

    private void validate(LifestealRecipe recipe) {
        // The reason is cleared first so a corrected recipe becomes valid again; only the first
        // failing check is recorded.
        recipe.invalidReason(null);
        // An amount of 0 reports the range rule even if the shape is also wrong, because the later
        // checks are skipped.
        if (recipe.resultAmount() < 1 || recipe.resultAmount() > 64) {
            recipe.invalidReason("result amount must be 1-64");
        } else if (recipe.resultType() == RecipeResultType.WITHDRAWN_HEART && recipe.heartAmount() <= 0.0) {
            recipe.invalidReason("heart amount must be positive");
        } else if (recipe.resultType() == RecipeResultType.WITHDRAWN_HEART && !plugin.pluginConfig().allowDecimals() && Math.floor(recipe.heartAmount()) != recipe.heartAmount()) {
            recipe.invalidReason("heart amount must be whole");
        } else if (recipe.type() == LifestealRecipeType.SHAPED) {
            // Exactly three rows of exactly three characters, matching what readGridIntoRecipe
            // produces and what fillGrid indexes.
            if (recipe.shape().size() != 3 || recipe.shape().stream().anyMatch(row -> row.length() != 3)) {
                recipe.invalidReason("shape must be three rows of three");
            } else if (recipe.shapedIngredients().isEmpty()) {
                recipe.invalidReason("recipe has no ingredients");
            }
        } else if (recipe.shapelessIngredients().isEmpty()) {
            recipe.invalidReason("recipe has no ingredients");
        }
    }

    private ItemStack result(LifestealRecipe recipe) {
        return switch (recipe.resultType()) {
            // The switch lists both result types, so each recipe maps to an item built by
            // ItemService with the configured amount.
            case WITHDRAWN_HEART -> itemService.withdrawnHeart(recipe.heartAmount(), recipe.resultAmount());
            case REVIVE_BEACON -> itemService.reviveBeacon(recipe.resultAmount());
        };
    }

    private void fillGrid(Inventory inventory, LifestealRecipe recipe) {
        if (recipe.type() == LifestealRecipeType.SHAPED) {
            for (int i = 0; i < GRID_SLOTS.length; i++) {
                // Guards against shapes with too few rows or short rows by treating a missing cell
                // as a space, which has no ingredient and stays empty.
                char symbol = recipe.shape().size() == 3 && i % 3 < recipe.shape().get(i / 3).length()
                        ? recipe.shape().get(i / 3).charAt(i % 3) : ' ';
                RecipeIngredient ingredient = recipe.shapedIngredients().get(symbol);
                if (ingredient != null) {
                    // Each cell gets a single item, which is what sameItem compares against the
                    // snapshot.
                    inventory.setItem(GRID_SLOTS[i], new ItemStack(ingredient.material()));
                }
            }
        } else {
            // Only the first nine ingredients fit the grid, and any further ones are not shown.
            for (int i = 0; i < recipe.shapelessIngredients().size() && i < GRID_SLOTS.length; i++) {
                inventory.setItem(GRID_SLOTS[i], new ItemStack(recipe.shapelessIngredients().get(i).material()));
            }
        }
    }

    private ItemStack[] snapshotGrid(Inventory inventory) {
        ItemStack[] snapshot = new ItemStack[GRID_SLOTS.length];
        for (int i = 0; i < GRID_SLOTS.length; i++) {
            ItemStack item = inventory.getItem(GRID_SLOTS[i]);
            // Cloned so later changes to the live stacks cannot alter the recorded starting state.
            snapshot[i] = item == null ? null : item.clone();
        }
        return snapshot;
    }

    private boolean sameItem(ItemStack first, ItemStack second) {
        // Null and air count as the same empty cell. Otherwise both amount and isSimilar must
        // match, so one diamond replaced by two diamonds counts as a change.
        if (first == null || first.getType().isAir()) {
            return second == null || second.getType().isAir();
        }
        return second != null && !second.getType().isAir() && first.getAmount() == second.getAmount() && first.isSimilar(second);
    }

    private ItemStack control(Material material, String name, List<String> lore, String recipeId) {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            meta.displayName(itemText(name));
            meta.lore(lore.stream().map(this::itemText).toList());
            // This tag is what recipeIdFromEditorItem reads, so clicks on any control can be
            // traced back to the recipe.
            meta.getPersistentDataContainer().set(recipeEditorKey, PersistentDataType.STRING, recipeId);
        });
        return item;
    }

    private Component itemText(String input) {
        return ItemComponents.noDefaultItalics(plugin.miniMessage().deserialize(input));
    }

    private NamespacedKey key(String id) {
        // The server key is "recipe_" plus the lowercased id, and NamespacedKey rejects characters
        // outside its allowed set, so such ids throw here.
        return new NamespacedKey(plugin, "recipe_" + id.toLowerCase(Locale.ROOT));
    }
}
