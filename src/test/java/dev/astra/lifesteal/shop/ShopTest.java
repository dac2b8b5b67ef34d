/*
 * Exercises the hearts shop through simulated players and the console: GUI purchases, edits
 * through the editor GUI and subcommands, refusal messages, failing purchase commands and
 * fractional prices. State is checked in the transcript, in shop.yml on disk, through api lines
 * and in the players table. A stop and start between steps shows that edits persist. Players start
 * with 10 hearts, as the 5.0 left after a 5-heart purchase shows.
 */
package dev.astra.lifesteal.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.HostTestBase;

import java.nio.file.Files;
import java.util.List;

import io.papermc.paper.command.brigadier.Commands;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ShopTest extends HostTestBase {
    /**
     * Prefix for the console editor subcommands; each use appends a verb, an entry id and
     * arguments.
     */
    private static final String ED = "/lifesteal shop editor ";

    @Test
    void clickingAnEntryBuysIt() throws Exception {
        start();
        String shop = run("join Alice", "Alice: /lifesteal shop", "view Alice", "click Alice 13", "inv Alice");
        assertTrue(shop.contains("13: BEACON x1 \"Revive Beacon\""), shop);
        assertTrue(shop.contains("[Alice] Bought revive_beacon for 5 hearts."), shop);
        assertTrue(shop.contains("[Alice] hand: BEACON x1 \"Revive Beacon\""), shop);
        // 10 starting hearts minus the price of 5 leaves 5.0.
        assertEquals(List.of("5.0"), query("SELECT hearts FROM players WHERE username = 'Alice'"));
    }

    @Test
    void editorGuiChangesAreKeptInShopYml() throws Exception {
        start();
        // Each click that opens a prompt is answered by the chat line after it. Per the checks
        // below, these set price 3, the name, the permission and the command, whose leading slash
        // is dropped. The shift right click on slot 13 removes the revive beacon entry, since only
        // entry_1 remains.
        run("join Alice", "op Alice", "hold Alice DIAMOND", "Alice: /lifesteal shop editor", "click Alice 2",
                "click Alice 2 LEFT", "click Alice 2 RIGHT", "chat Alice 3", "click Alice 2 MIDDLE", "chat Alice <aqua>Gem",
                "click Alice 2 SHIFT_LEFT", "chat Alice shop.gem", "click Alice 2 SWAP_OFFHAND", "chat Alice /say hi",
                "click Alice 13 SHIFT_RIGHT");
        // The file is read straight from disk with no save command, so the GUI edits were already
        // written.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(folder.resolve("shop.yml").toFile());
        assertEquals("DIAMOND <aqua>Gem", yml.getString("entries.entry_1.icon.material") + " " + yml.getString("entries.entry_1.icon.name"));
        // A prompt left unanswered ends when the player leaves.
        String chat = run("click Alice 2 SWAP_OFFHAND", "quit Alice", "join Alice", "chat Alice hello");
        assertTrue(chat.contains("<Alice> hello"), chat);
        stop();
        start();
        String api = run("api entries", "api entry entry_1");
        assertTrue(api.contains("[api] [entry_1]"), api);
        assertTrue(api.contains("[id=entry_1, enabled=true, slot=2, price=3.0, permission=shop.gem, commands=[say hi]]"), api);
    }

    @Test
    void editorSubcommandsAndReload() throws Exception {
        start();
        // The entry is created as Gem, but later verbs say gem, so lookups ignore case. Removing
        // command 0 drops say a and leaves say b. The toggle enables the entry, which starts
        // disabled.
        run(ED + "create Gem", ED + "setprice gem 3", ED + "setslot gem 4", ED + "setpermission gem shop.gem",
                ED + "setname gem <aqua>Shiny", ED + "addcommand gem say a", ED + "addcommand gem say b",
                ED + "removecommand gem 0", ED + "toggle gem", ED + "delete revive_beacon", ED + "save");
        stop();
        start();
        String view = run("api entry gem", "join Alice", "Alice: /lifesteal shop", "view Alice");
        assertTrue(view.contains("[id=Gem, enabled=true, slot=4, price=3.0, permission=shop.gem, commands=[say b]]"), view);
        // The default icon is a chest, and the shown name has its colour tag stripped.
        assertTrue(view.contains("4: CHEST x1 \"Shiny\""), view);
        // Overwrites the file with a single entry, so after the reload the API lists only that
        // entry.
        Files.writeString(folder.resolve("shop.yml"), "entries:\n  other:\n    price: 2\n");
        String reloaded = run("/lifesteal shop reload", "api entries");
        assertTrue(reloaded.contains("[api] [other]"), reloaded);
    }

    @Test
    void purchaseRefusalsSayWhy() throws Exception {
        start("shop.minimum-hearts-after-purchase", 5, "elimination.mode", "SPECTATOR_LOCK");
        run("join Alice", ED + "create vip", ED + "setprice vip 11", "Alice: /lifesteal shop");
        // With 10 hearts and a floor of 5, each refusal follows in turn. The disabled entry is not
        // available. 11 > 10 gives need 11. Price 6 would leave 4 < 5, which is too few. The new
        // permission gives may not buy. With the permission and price 5, 5 hearts are left and the
        // purchase goes through. After elimination the shop is closed.
        String out = run("click Alice 0", ED + "toggle vip", "click Alice 0", ED + "setprice vip 6", "click Alice 0",
                ED + "setpermission vip shop.vip", "click Alice 0", "perm Alice shop.vip", ED + "setprice vip 5",
                "click Alice 0", "/lifesteal eliminate Alice", "click Alice 0");
        assertTrue(out.contains("[Alice] That item is not available."), out);
        assertTrue(out.contains("[Alice] You need 11 hearts."), out);
        assertTrue(out.contains("[Alice] That purchase would leave you with too few hearts."), out);
        assertTrue(out.contains("[Alice] You may not buy this."), out);
        assertTrue(out.contains("[Alice] Bought vip for 5 hearts."), out);
        assertTrue(out.contains("[Alice] Eliminated players cannot use the shop."), out);
    }

    @Test
    void failedCommandKeepsTheHeartsDeducted() throws Exception {
        start();
        // The first command is unknown, so the purchase fails before the give command runs, yet 10
        // - 2 = 8 hearts stay deducted.
        String out = run("join Alice", ED + "create vip", ED + "toggle vip", ED + "setprice vip 2", ED + "addcommand vip nosuch {player}",
                ED + "addcommand vip lifesteal item give heart {player} 1", "Alice: /lifesteal shop", "click Alice 0");
        assertTrue(out.contains("[Alice] The purchase could not be completed."), out);
        assertFalse(out.contains("Gave"), out);
        assertEquals(List.of("8.0"), query("SELECT hearts FROM players WHERE username = 'Alice'"));
        // A command that throws fails the purchase too, and the next purchase is not refused as still running.
        Bukkit.getServer().dispatcher().register("crash", Commands.literal("crash").executes(context -> {
            throw new IllegalStateException("crashed");
        }).build());
        Bukkit.getServer().registerLabel("crash");
        // Index 0 is removed twice to clear both old commands. Both clicks must then report
        // failure; split with -1 counts the matches as pieces minus one.
        out = run(ED + "removecommand vip 0", ED + "removecommand vip 0", ED + "addcommand vip crash", "click Alice 0", "click Alice 0");
        assertEquals(2, out.split("The purchase could not be completed.", -1).length - 1, out);
    }

    @Test
    void fractionalPriceNeedsDecimals() throws Exception {
        // Written before start so it loads at startup; 2.5 is not a whole number of hearts.
        Files.writeString(folder.resolve("shop.yml"), "entries:\n  half:\n    enabled: true\n    price: 2.5\n");
        start();
        // Without decimals allowed, the fractional price makes the entry invalid.
        assertTrue(run("join Alice", "api buy Alice half").contains("[api] INVALID_ENTRY"));
        stop();
        start("hearts.allow-decimals", true);
        assertTrue(run("join Alice", "api buy Alice half").contains("[api] SUCCESS"));
        // 10 - 2.5 leaves 7.5 hearts.
        assertEquals(List.of("7.5"), query("SELECT hearts FROM players WHERE username = 'Alice'"));
    }
}
