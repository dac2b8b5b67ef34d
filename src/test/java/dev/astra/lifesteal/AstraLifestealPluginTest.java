/*
 * End-to-end checks of the plug-in's lifecycle through the console host. Each test boots it on a
 * fresh SQLite data folder and drives joins, commands, crafting, PlaceholderAPI and API calls as
 * host lines. It then asserts on printed lines and database rows. Settings passed to start are
 * written into config.yml, and files edited between steps show what a reload picks up.
 */
package dev.astra.lifesteal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.api.AstraLifestealProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class AstraLifestealPluginTest extends HostTestBase {
    /**
     * A craft line for Alice naming nine materials, which the bundled recipes turn into one
     * withdrawn heart item; the reload test reuses it to show the recipe is gone once disabled.
     */
    private static final String HEART_RECIPE = "craft Alice DIAMOND_BLOCK GOLD_BLOCK DIAMOND_BLOCK GOLD_BLOCK NETHERITE_INGOT GOLD_BLOCK DIAMOND_BLOCK GOLD_BLOCK DIAMOND_BLOCK";

    /**
     * Fails when the text to replace is absent, so a changed bundled file breaks the test instead
     * of silently leaving the setting untouched.
     */
    private void edit(String file, String from, String to) throws Exception {
        Path path = folder.resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), file);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void startEnablesEveryPartAndStopDisablesThem() throws Exception {
        start();
        for (String file : List.of("messages.yml", "shop.yml", "recipes.yml", "data.db")) {
            assertTrue(Files.exists(folder.resolve(file)), file);
        }
        // The /ls alias prints the command help, and the starting-hearts placeholder reads the
        // config value of 10.
        String out = run("join Alice", "/ls", "/aslifesteal hearts get Alice", HEART_RECIPE, "api shop-enabled", "papi Alice %astralifesteal_starting_hearts%");
        seen(output(), "[server] Enabled AstraLifesteal");
        seen(out, "[console] Astra Lifesteal commands", "[console] Alice has 10 hearts.", "[Alice] crafted NETHER_STAR x1 \"Withdrawn Heart\"",
                "[api] true", "[papi] 10");
        stop();
        seen(output(), "[server] Disabled AstraLifesteal");
        // After stop the API provider is unregistered, the placeholder is left as raw text and the
        // registered recipes are removed.
        assertThrows(IllegalStateException.class, AstraLifestealProvider::get);
        assertEquals("%astralifesteal_starting_hearts%", PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer("Alice"), "%astralifesteal_starting_hearts%"));
        assertTrue(Bukkit.getServer().recipes().isEmpty());
    }

    @Test
    void storageThatCannotStartDisablesThePlugin() throws Exception {
        // The SQLite file is placed beneath config.yml, which is a regular file, so its directory
        // cannot be created and enabling aborts.
        start("database.sqlite.file", "config.yml/data.db");
        seen(output(), "SEVERE: Failed to start storage: Could not create SQLite directory", "[server] Disabled AstraLifesteal");
        seen(run("/lifesteal", "api entries"), "[console] Unknown or incomplete command: lifesteal", "! AstraLifesteal API is not registered");
    }

    @Test
    void joinCreatesOrLoadsTheProfileAndQuitDropsTheCache() throws Exception {
        start("hearts.starting", 7);
        // After quit the cached profile is gone, so the hearts placeholder resolves to nothing
        // between the brackets.
        String out = run("join Alice 127.0.0.5", "status Alice", "quit Alice", "papi Alice [%astralifesteal_hearts%]");
        seen(out, "[Alice] max health 14.0", "[papi] []");
        // Seven starting hearts are stored as 7.0; max health is hearts times two, 14.0 here.
        assertEquals(List.of("Alice 7.0 2228ad75817cc1e7a33cc883e66f9cc0a09c6b52df2bb570561cd3fad2b8b3a0"), query("SELECT username, hearts, last_ip_hash FROM players"));
        // Setting hearts while Alice is offline changes the stored row, which the next join loads:
        // 4 hearts give max health 8.0. This join also replaces the stored address hash.
        seen(run("/lifesteal hearts set Alice 4", "join Alice", "status Alice", "papi Alice %astralifesteal_hearts%"), "[Alice] max health 8.0", "[papi] 4");
        assertEquals(List.of("Alice 4.0 12ca17b49af2289436f303e0166030a21e525d266e209267433801a8fd4071a0"), query("SELECT username, hearts, last_ip_hash FROM players"));
    }

    @Test
    void reloadRereadsConfigMessagesShopAndRecipes() throws Exception {
        start();
        run("join Alice");
        // The new starting value applies only to profiles created after the reload, so Bob starts
        // at 7 hearts and 14.0 max health; the shop price reads 8 and the disabled recipe no
        // longer crafts.
        edit("config.yml", "starting: 10", "starting: 7");
        edit("messages.yml", "Configuration reloaded.", "All read again.");
        edit("shop.yml", "price: 5", "price: 8");
        edit("recipes.yml", "enabled: true", "enabled: false");
        String out = run("/lifesteal reload", "join Bob 127.0.0.2", "status Bob", "papi Alice %astralifesteal_shop_price_revive_beacon%", HEART_RECIPE);
        seen(out, "[console] All read again.", "[Bob] max health 14.0", "[papi] 8", "[Alice] no recipe");
    }

    @Test
    void placeholdersReportPlayerConfigAndShop() throws Exception {
        // Decimals are allowed so 5.5 can be set, and spectator lock changes the game mode instead
        // of kicking as the default temporary ban does.
        start("elimination.mode", "SPECTATOR_LOCK", "hearts.allow-decimals", true);
        String all = "%astralifesteal_hearts% %astralifesteal_max_health% %astralifesteal_eliminated% %astralifesteal_is_eliminated% "
                + "%astralifesteal_minimum_hearts% %astralifesteal_maximum_hearts% %astralifesteal_starting_hearts% %astralifesteal_shop_enabled% "
                + "%astralifesteal_shop_entries% %astralifesteal_shop_price_revive_beacon% %astralifesteal_shop_can_afford_revive_beacon%";
        // In order: hearts, max health, eliminated, its yes/no form, minimum, maximum, starting,
        // shop enabled, entry count, beacon price and whether Alice can afford it.
        seen(run("join Alice", "papi Alice " + all), "[papi] 10 20 false no 0 20 10 true 1 5 true");
        String out = run("/lifesteal hearts set Alice 5.5", "papi Alice " + all, "/lifesteal eliminate Alice", "papi Alice %astralifesteal_eliminated% %astralifesteal_is_eliminated%");
        // Decimal hearts print with two places, 5.5 giving 5.50 and max health 11, and the beacon
        // priced 5 is then reported as not affordable.
        seen(out, "[papi] 5.50 11 false no 0 20 10 true 1 5 false", "[papi] true yes");
    }

    @Test
    void publicApiReadsAndChangesPlayersAndTheShop() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK");
        // Adding 30 to Alice's 12 is capped at the maximum of 20, and removing 2 leaves 18. Bob
        // losing 10 of his 10 reaches the minimum of 0 and is eliminated into spectator; revive
        // puts him back in SURVIVAL.
        String out = run("join Alice", "join Bob 127.0.0.2", "api get Alice", "api set Alice 12", "api add Alice 30", "api remove Alice 2",
                "api remove Bob 10", "api eliminated Bob", "api revive Bob", "api eliminated Bob", "api eliminate Bob", "api eliminated Bob",
                "api get Nobody", "api shop-enabled", "api entries", "api entry revive_beacon", "api buy Alice revive_beacon", "api buy Alice nope");
        seen(out, "username=Alice, hearts=10.0, eliminated=false", "hearts=12.0", "hearts=20.0", "hearts=18.0",
                "[Bob] game mode SPECTATOR", "[api] true\n> api revive Bob\n[Bob] game mode SURVIVAL\n[api] done\n> api eliminated Bob\n[api] false",
                "> api eliminated Bob\n[api] true\n> api get Nobody\n[api] Optional.empty\n> api shop-enabled\n[api] true\n> api entries\n[api] [revive_beacon]",
                "ShopEntryView[id=revive_beacon, enabled=true, slot=13, price=5.0", "[console] Gave 1 revive_beacon to Alice.\n[api] SUCCESS", "[api] INVALID_ENTRY");
        // Buying the beacon at price 5 takes Alice from 18 to 13; Bob stays eliminated at the 5
        // hearts his revive gave.
        assertEquals(List.of("Alice 13.0 0", "Bob 5.0 1"), query("SELECT username, hearts, eliminated FROM players ORDER BY username"));
    }
}
