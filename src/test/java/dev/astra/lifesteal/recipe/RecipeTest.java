/*
 * Drives a simulated server with text commands and checks the plugin's crafting recipes. It covers
 * the two default recipes, the admin-only recipe commands, the editor GUI's buttons, refunds of
 * unsaved grid items, and validation of a hand-written recipes.yml. Each test calls start() first,
 * and its assertions search the transcript that run() returns. A stop() followed by start()
 * restarts over the same folder, which shows whether saved state survives.
 */
package dev.astra.lifesteal.recipe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.HostTestBase;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RecipeTest extends HostTestBase {
    /**
     * The crafting player's name comes first, then nine materials in grid order, left to right and
     * top to bottom, so the netherite ingot sits in the centre cell.
     */
    private static final String HEART = "craft Alice DIAMOND_BLOCK GOLD_BLOCK DIAMOND_BLOCK GOLD_BLOCK NETHERITE_INGOT GOLD_BLOCK DIAMOND_BLOCK GOLD_BLOCK DIAMOND_BLOCK";
    private static final String BEACON = "craft Alice OBSIDIAN TOTEM_OF_UNDYING OBSIDIAN TOTEM_OF_UNDYING NETHER_STAR TOTEM_OF_UNDYING OBSIDIAN TOTEM_OF_UNDYING OBSIDIAN";

    @Test
    void defaultRecipesCraftHeartsAndBeacons() throws Exception {
        start();
        String out = run("join Alice", HEART, BEACON);
        assertTrue(out.contains("[Alice] crafted NETHER_STAR x1 \"Withdrawn Heart\""), out);
        assertTrue(out.contains("[Alice] crafted BEACON x1 \"Revive Beacon\""), out);
    }

    @Test
    void recipeCommandsNeedAdminAndPersist() throws Exception {
        start();
        // Before the op command, the list command is refused, so the reply never contains the
        // recipe listing.
        assertFalse(run("join Alice", "Alice: /lifesteal recipe list").contains("Recipes:"));
        String out = run("op Alice", "Alice: /lifesteal recipe list", "/lifesteal recipe toggle revive_beacon", "/lifesteal recipe save",
                "Alice: /lifesteal recipe editor revive_beacon", "view Alice");
        assertTrue(out.contains("[Alice] Recipes: withdrawn_heart, revive_beacon"), out);
        // The toggle was sent from the console, so its reply is tagged [console] rather than with
        // the player's name.
        assertTrue(out.contains("[console] Recipe revive_beacon enabled: false."), out);
        assertTrue(out.contains("39: RED_CONCRETE x1 \"Disabled\""), out);
        stop();
        start();
        // After the restart the beacon still fails to craft, so the toggle was written by the save
        // command and read back on start.
        assertTrue(run("join Alice", BEACON).contains("[Alice] no recipe"));
    }

    @Test
    void editorGuiListGridAndControls() throws Exception {
        start();
        // The centre ingredient is swapped, so this grid can only craft once the editor change
        // below has been kept.
        String heart = HEART.replace("NETHERITE_INGOT", "EMERALD");
        // Per the assertions, the right click on list slot 1 toggles revive_beacon and the click
        // on 0 opens withdrawn_heart. The click on 41 asks for the result amount, which the chat
        // line answers with 3, and by the end the emerald grid crafts three.
        String out = run("join Alice", "op Alice", "Alice: /lifesteal recipe editor", "click Alice 1 RIGHT", "click Alice 0",
                "put Alice 20 EMERALD", "click Alice 43", "click Alice 41", "chat Alice 3", heart, BEACON);
        assertTrue(out.contains("[Alice] Recipe revive_beacon enabled: false."), out);
        assertTrue(out.contains("[Alice] Result amount of withdrawn_heart set to 3."), out);
        assertTrue(out.contains("[Alice] crafted NETHER_STAR x3"), out);
        assertTrue(out.contains("[Alice] no recipe"), out);
        // Slot 39 is the enabled toggle and 45 goes back to the list, so the heart recipe is now
        // switched off.
        out = run("click Alice 39", "click Alice 45", heart);
        assertTrue(out.contains("[Alice] opened Recipe Editor"), out);
        assertTrue(out.contains("[Alice] no recipe"), out);
    }

    /** Switching the type keeps the grid's ingredients, now in any order. */
    @Test
    void typeToggleKeepsTheIngredients() throws Exception {
        start();
        // Slot 40 switches the type, and the craft that follows lists the same nine items in a
        // different order.
        String out = run("join Alice", "op Alice", "Alice: /lifesteal recipe editor withdrawn_heart", "click Alice 40", "view Alice",
                "craft Alice NETHERITE_INGOT DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK DIAMOND_BLOCK GOLD_BLOCK GOLD_BLOCK GOLD_BLOCK GOLD_BLOCK");
        assertTrue(out.contains("40: CHEST x1 \"Type: shapeless\""), out);
        assertTrue(out.contains("[Alice] crafted NETHER_STAR x1"), out);
    }

    @Test
    void unsavedGridIsRefundedOnDiscardOnly() throws Exception {
        start();
        // Closing with an unsaved grid leads to a confirmation, where the click on 11 discards the
        // edit and hands the diamond back.
        String out = run("join Alice", "op Alice", "Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 DIAMOND", "close Alice",
                "click Alice 11", "inv Alice");
        assertTrue(out.contains("[Alice] Unsaved changes discarded; grid items returned."), out);
        assertTrue(out.contains("[Alice] hand: DIAMOND x1"), out);
        // This time the click on 15 returns to the editor with the emerald still in slot 10, and
        // the click on 43 keeps it.
        out = run("Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 EMERALD", "close Alice", "click Alice 15", "view Alice",
                "click Alice 43");
        assertTrue(out.contains("10: EMERALD x1"), out);
        // The emerald is not refunded on close, and a heart grid with it in place of the first
        // diamond block crafts.
        out = run("close Alice", "inv Alice", HEART.replaceFirst("DIAMOND_BLOCK", "EMERALD"));
        assertFalse(out.contains("EMERALD x1"), out);
        assertTrue(out.contains("[Alice] crafted NETHER_STAR"), out);
    }

    /** A stray click on the confirmation, closing it, the enabled, amount and back buttons and leaving all return the grid. */
    @Test
    void leavingTheEditorAnyOtherWayReturnsTheGrid() throws Exception {
        start();
        // Seven legs each put one different item into grid slot 10 and then leave without saving,
        // so the inventory check below must find all seven items.
        String left = run("join Alice", "op Alice", "Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 DIAMOND", "close Alice",
                "click Alice 0", "click Alice 11", "Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 EMERALD", "close Alice",
                "close Alice", "Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 STICK", "click Alice 39",
                "put Alice 10 GOLD_INGOT", "click Alice 41", "chat Alice cancel", "put Alice 10 IRON_INGOT", "click Alice 45",
                "Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 NETHERITE_INGOT", "click Alice 41", "quit Alice", "join Alice",
                "chat Alice 5", "Alice: /lifesteal recipe editor withdrawn_heart", "put Alice 10 STONE", "quit Alice", "join Alice");
        // After the rejoin, the 5 passes through as ordinary chat, so the amount prompt opened
        // before the quit had ended.
        assertTrue(left.contains("> chat Alice 5\n(AsyncChatEvent allowed)"), left);
        String out = run("inv Alice");
        for (String item : new String[] {"DIAMOND", "EMERALD", "STICK", "GOLD_INGOT", "IRON_INGOT", "NETHERITE_INGOT", "STONE"}) {
            assertTrue(out.contains(": " + item + " x1"), item + "\n" + out);
        }
    }

    @Test
    void invalidAndDisabledRecipesAreNotRegistered() throws Exception {
        start();
        run("join Alice", "op Alice");
        // The file is written after start, so it only takes effect on the reload command below,
        // and it replaces the default recipes.
        Files.writeString(folder.resolve("recipes.yml"), """
                recipes:
                  amount: {enabled: true, result: {amount: 0}, shape: [AAA, AAA, AAA], ingredients: {A: {material: DIRT}}}
                  negative: {enabled: true, result: {hearts: -1}, shape: [AAA, AAA, AAB], ingredients: {A: {material: DIRT}, B: {material: STONE}}}
                  half: {enabled: true, result: {hearts: 1.5}, shape: [AAA, AAA, ABB], ingredients: {A: {material: DIRT}, B: {material: STONE}}}
                  rows: {enabled: true, shape: [AA, AA], ingredients: {A: {material: STONE}}}
                  empty: {enabled: true, type: SHAPELESS, ingredients: [{material: NO_SUCH_ITEM}]}
                  good: {enabled: true, type: SHAPELESS, result: {item: REVIVE_BEACON, amount: 2}, ingredients: [{material: DIAMOND}, {material: EMERALD}]}
                  disabled: {type: SHAPELESS, ingredients: [{material: EMERALD}]}
                """);
        // Dashes mark empty grid cells in these craft lines.
        String out = run("/lifesteal recipe reload", HEART, "craft Alice EMERALD DIAMOND - - - - - - -", "craft Alice EMERALD - - - - - - - -",
                "craft Alice DIRT DIRT DIRT DIRT DIRT DIRT DIRT DIRT DIRT", "craft Alice DIRT DIRT DIRT DIRT DIRT DIRT DIRT DIRT STONE",
                "craft Alice DIRT DIRT DIRT DIRT DIRT DIRT DIRT STONE STONE");
        assertTrue(out.contains("[Alice] crafted BEACON x2"), out);
        // Splitting with limit -1 gives one more piece than there are matches, so 6 pieces means
        // five refusals. They are the default heart (gone from the new file), the emerald-only
        // recipe without an enabled key, and the three dirt grids for amount, negative and half.
        // The shapeless good recipe still crafts x2 with its ingredients in the opposite order.
        assertTrue(out.split("no recipe", -1).length == 6, out);
        for (String reason : new String[] {"amount: result amount must be 1-64", "negative: heart amount must be positive",
                "half: heart amount must be whole", "rows: shape must be three rows of three", "empty: recipe has no ingredients"}) {
            assertTrue(out.contains("Skipping invalid recipe " + reason), reason + "\n" + out);
        }
    }
}
