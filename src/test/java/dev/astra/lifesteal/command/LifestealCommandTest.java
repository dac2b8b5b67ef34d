/*
 * Tests of /lifesteal covering hearts administration for online and offline players, elimination
 * and revive, withdrawn hearts, revive beacons, amount rules, tab completion and permission
 * gating. Each test boots the host, drives it with lines or direct dispatches, and checks printed
 * lines together with the players and heart_audit_log rows. The atOnce cases fire several actions
 * back to back, then check either that all are kept in order or that only one takes effect.
 */
package dev.astra.lifesteal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.HostTestBase;

import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

class LifestealCommandTest extends HostTestBase {
    private static final String HEART = "NETHER_STAR x1 \"Withdrawn Heart\"";

    /**
     * Alice's Player from the host, for dispatching commands and events directly rather than
     * through host lines.
     */
    private static Player alice() {
        return Bukkit.getServer().known("Alice");
    }

    /**
     * Hearts and the eliminated flag for one username, as strings such as "16.0 0".
     */
    private List<String> hearts(String name) throws Exception {
        return query("SELECT hearts, eliminated FROM players WHERE username = ?", name);
    }

    @Test
    void heartsGetSetAddRemoveForOnlineAndOfflinePlayers() throws Exception {
        // The maximum is raised to 100 so the fifty adds later on are not clamped at the default
        // 20.
        start("hearts.maximum", 100);
        run("join Alice", "join Bob 127.0.0.2", "quit Bob");
        // Bob has quit, so his changes go only through the stored row; Nobody has no profile at
        // all.
        String out = run("/lifesteal hearts set Alice 15", "/lifesteal hearts add Alice 3", "/lifesteal hearts remove Alice 2",
                "/lifesteal hearts get Alice", "status Alice", "/lifesteal hearts set Bob 4", "/lifesteal hearts add Bob 2",
                "/lifesteal hearts remove Bob 1", "/lifesteal hearts get Bob", "/lifesteal hearts set Nobody 3");
        // Alice gets 15, plus 3 is 18, minus 2 is 16, and 16 hearts give max health 32.0.
        seen(out, "Set Alice to 15 hearts.", "Alice now has 18 hearts.", "Alice now has 16 hearts.", "Alice has 16 hearts.",
                "[Alice] max health 32.0", "Set Bob to 4 hearts.", "Bob now has 6 hearts.", "Bob now has 5 hearts.", "Bob has 5 hearts.",
                "[console] That player has no lifesteal profile.");
        assertEquals(List.of("16.0 0"), hearts("Alice"));
        assertEquals(List.of("5.0 0"), hearts("Bob"));
        // Each audit delta is the new count minus the old: setting Bob from 10 to 4 records -6.0,
        // and a removal records a negative delta.
        assertEquals(List.of("ADMIN_SET -6.0", "ADMIN_ADD 2.0", "ADMIN_REMOVE -1.0"),
                query("SELECT reason, delta FROM heart_audit_log a JOIN players p ON p.uuid = a.player_uuid WHERE username = 'Bob' ORDER BY id"));
        assertEquals(2, query("SELECT uuid FROM players").size());
        // Changes made at once are stored in the order they were made, so the last one stays.
        run("op Alice");
        atOnce(() -> Collections.nCopies(50, "lifesteal hearts add Alice 1").forEach(command -> Bukkit.dispatchCommand(alice(), command)));
        // Fifty adds of 1 from 16 reach 66 only if none was lost.
        assertEquals(List.of("66.0 0"), hearts("Alice"));
        assertEquals(List.of(), query("SELECT delta FROM heart_audit_log WHERE reason = 'ADMIN_ADD' AND delta < 0"));
    }

    @Test
    void removingToTheMinimumEliminatesOnlineAndOfflinePlayers() throws Exception {
        // Default settings mean a minimum of 0 and temporary-ban elimination, which kicks an
        // online player and refuses later joins.
        start();
        run("join Alice", "join Bob 127.0.0.2", "quit Bob");
        // Removing 12 from Bob's 10 is clamped to the minimum of 0 and eliminates him while
        // offline.
        String out = run("/lifesteal hearts remove Alice 10", "/lifesteal hearts remove Bob 12", "join Bob 127.0.0.2");
        seen(out, "[Alice] kicked: You have been eliminated: Removed to minimum", "[Bob] refused: Eliminated");
        assertEquals(List.of("0.0 1"), hearts("Alice"));
        assertEquals(List.of("0.0 1"), hearts("Bob"));
    }

    @Test
    void eliminateAndReviveOnlineAndOfflinePlayers() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK");
        run("join Alice", "join Bob 127.0.0.2", "quit Bob");
        String out = run("/lifesteal eliminate Alice", "/lifesteal eliminate Bob");
        seen(out, "[console] Alice has been eliminated.", "[Alice] game mode SPECTATOR", "[console] Bob has been eliminated.");
        // Elimination by command leaves hearts unchanged and only sets the flag.
        assertEquals(List.of("10.0 1"), hearts("Bob"));
        // Revive sets hearts to the configured 5, so Alice shows max health 10.0 at full health
        // and back in SURVIVAL.
        seen(run("/lifesteal revive Alice", "/lifesteal revive Bob", "status Alice"), "[console] Alice has been revived.",
                "[console] Bob has been revived.", "[Alice] max health 10.0, health 10.0, SURVIVAL");
        assertEquals(List.of("5.0 0"), hearts("Bob"));
    }

    @Test
    void withdrawnHeartAddsItsHeartsOrSaysAtMax() throws Exception {
        start();
        // Withdrawing 2 takes Alice from 10 to 8 hearts, max health 16.0, and using the item
        // brings her back to 10.
        String out = run("join Alice", "Alice: /lifesteal withdraw 2", "inv Alice", "status Alice", "use Alice", "inv Alice", "/lifesteal hearts get Alice");
        seen(out, "[Alice] You withdrew 2 hearts.", "[Alice] hand: " + HEART, "[Alice] max health 16.0",
                "[Alice] hand: empty", "[console] Alice has 10 hearts.");
        assertEquals(List.of("WITHDRAW -2.0", "ITEM_HEART 2.0"), query("SELECT reason, delta FROM heart_audit_log ORDER BY id"));
        // At the default maximum of 20 the item is refused and stays in hand.
        out = run("/lifesteal item give heart Alice 1", "/lifesteal hearts set Alice 20", "use Alice", "inv Alice");
        seen(out, "[Alice] You already have the maximum hearts.", "[Alice] hand: " + HEART);
        // Two clicks at once with one heart item add one heart.
        run("/lifesteal hearts set Alice 10");
        atOnce(() -> {
            for (int i = 0; i < 2; i++) {
                Bukkit.getServer().getPluginManager().callEvent(new PlayerInteractEvent(alice(), alice().getInventory().getItem(0), EquipmentSlot.HAND));
            }
        });
        // Starting from 10, only one heart is added, and the single item is used up.
        seen(run("/lifesteal hearts get Alice", "inv Alice"), "Alice has 11 hearts.", "[Alice] hand: empty");
    }

    @Test
    void withdrawnHeartHealsAtTheMaximumWhenEnabled() throws Exception {
        // With healing at the maximum switched on, a heart used at 20 hearts heals instead of
        // being refused, is consumed, and leaves the count at 20.
        start("items.withdrawn-heart.heal-at-maximum-hearts.enabled", true);
        String out = run("join Alice", "/lifesteal hearts set Alice 20", "hurt Alice 5", "/lifesteal item give heart Alice 1",
                "use Alice", "status Alice", "inv Alice", "/lifesteal hearts get Alice");
        seen(out, "[Alice] The heart healed you.", "[Alice] max health 40.0, health 17.0", "[Alice] hand: empty", "Alice has 20 hearts.");
    }

    @Test
    void amountRulesRefuseDecimalsZeroAndWithdrawalsBelowTheFloor() throws Exception {
        start();
        // Decimals are off by default, so the 1.5 set and the 1.5 withdrawal are refused, and
        // adding 0 falls below the 0.01 floor.
        String out = run("join Alice", "/lifesteal hearts set Alice 1.5", "Alice: /lifesteal withdraw 1.5", "/lifesteal hearts add Alice 0",
                "Alice: /lifesteal withdraw 10", "/lifesteal hearts get Alice");
        // Splitting on either refusal text with limit -1 gives one more piece than there are
        // matches, so this asserts exactly three refusals.
        assertEquals(3, out.split("Heart amounts must be whole numbers.|must not be less than 0.01", -1).length - 1, out);
        // Withdrawing all 10 would leave fewer than the default 1 heart required after a
        // withdrawal, so it is refused and nothing changes.
        seen(out, "[Alice] You cannot withdraw that many hearts.", "Alice has 10 hearts.");
        // Withdrawing 9 leaves exactly that floor of 1 and is allowed.
        seen(run("Alice: /lifesteal withdraw 9", "/lifesteal hearts get Alice"), "[Alice] You withdrew 9 hearts.", "Alice has 1 hearts.");
    }

    @Test
    void itemGiveNeedsAnOnlineTargetAndAKnownType() throws Exception {
        start();
        // The type is matched regardless of case and hyphen, so Revive-Beacon gives revive_beacon;
        // Bob has quit, and apple is unknown, which prints the usage.
        String out = run("join Alice", "join Bob 127.0.0.2", "quit Bob", "/lifesteal item give Revive-Beacon Alice 2",
                "/lifesteal item give heart Alice 3", "inv Alice", "/lifesteal item give heart Bob 1", "/lifesteal item give apple Alice 1");
        // The beacons fill the empty hand and the hearts go to slot 1.
        seen(out, "Gave 2 revive_beacon to Alice.", "Gave 3 heart to Alice.", "[Alice] hand: BEACON x2 \"Revive Beacon\"",
                "[Alice] 1: NETHER_STAR x3 \"Withdrawn Heart\"", "[console] That player must be online.", "[console] Usage: /lifesteal item give");
    }

    @Test
    void reviveBeaconRevivesTheNamedPlayerAndIsUsedUp() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK");
        // Bob is eliminated while online; Carl is eliminated and then quits, so his revive goes
        // through the stored row.
        run("join Alice", "join Bob 127.0.0.2", "join Carl 127.0.0.3", "/lifesteal eliminate Bob", "/lifesteal eliminate Carl", "quit Carl",
                "/lifesteal item give revive_beacon Alice 4");
        // Using a beacon opens a chat prompt. Cancel ends it, after which a chat line is ordinary
        // and allowed. An unknown name is refused, and the last prompt revives Bob and uses one
        // beacon, four becoming three.
        String out = run("use Alice", "chat Alice cancel", "chat Alice Bob", "use Alice", "chat Alice Nobody", "use Alice", "chat Alice Bob", "inv Alice");
        seen(out, "[Alice] Type the name of the player to revive in chat, or cancel.\n(PlayerInteractEvent cancelled)\n> chat Alice cancel\n(AsyncChatEvent cancelled)\n> chat Alice Bob\n(AsyncChatEvent allowed)",
                "[Alice] That player has never joined.", "[Bob] game mode SURVIVAL\n[Alice] Bob has been revived.", "[Alice] hand: BEACON x3");
        assertEquals(List.of("5.0 0"), hearts("Bob"));
        // A cancelled placement also opens the prompt, which revives Carl, and the command form
        // revives Bob; each uses one beacon, leaving one.
        seen(run("place Alice", "chat Alice Carl", "/lifesteal eliminate Bob", "Alice: /lifesteal reviveitem Bob", "inv Alice"),
                "(BlockPlaceEvent cancelled)", "[Alice] Carl has been revived.", "[Alice] Bob has been revived.", "[Alice] hand: BEACON x1");
        assertEquals(List.of("5.0 0"), hearts("Carl"));
        assertEquals(List.of("5.0 0"), hearts("Bob"));
        run("/lifesteal eliminate Carl");
        // With one beacon left, two revive commands at once revive only the first; the second
        // finds no beacon in hand, so Carl stays eliminated.
        seen(atOnce(() -> List.of("lifesteal reviveitem Bob", "lifesteal reviveitem Carl").forEach(command -> Bukkit.dispatchCommand(alice(), command))),
                "[Alice] Hold a revive beacon in your main hand.");
        assertEquals(List.of("5.0 1"), hearts("Carl"));
        // Holding dirt instead of a beacon makes the command refuse, and Bob stays eliminated.
        run("hold Alice DIRT", "/lifesteal eliminate Bob");
        seen(run("Alice: /lifesteal reviveitem Bob"), "[Alice] Hold a revive beacon in your main hand.");
        assertEquals(List.of("5.0 1"), hearts("Bob"));
    }

    @Test
    void helpAndSuggestions() throws Exception {
        start();
        String out = run("join Alice", "join Bob 127.0.0.2", "/lifesteal", "tab console /lifesteal hearts get ", "tab console /lifesteal hearts get A",
                "tab console /lifesteal item give ", "tab console /lifesteal shop editor delete ", "tab console /lifesteal recipe toggle ");
        // Suggestions list the online players filtered by the typed prefix, the item types, the
        // shop entry ids and the recipe ids.
        seen(out, "[console] Astra Lifesteal commands\n/lifesteal hearts get|set|add|remove <player> [amount]", "[tab] Alice, Bob", "[tab] Alice\n",
                "[tab] revive_beacon, heart", "[tab] revive_beacon\n", "[tab] withdrawn_heart, revive_beacon");
    }

    @Test
    void opOnlyNodesAreRefusedAndHiddenForNonOps() throws Exception {
        start();
        run("join Alice", "join Bob 127.0.0.2");
        String out = run("tab Alice /lifesteal ", "Alice: /lifesteal hearts set Bob 3", "Alice: /lifesteal eliminate Bob",
                "Alice: /lifesteal item give heart Alice 1", "Alice: /lifesteal reload", "inv Alice");
        // Non-ops are offered only the non-admin nodes; reload answers Alice with some other
        // message, and no admin command takes effect.
        seen(out, "[tab] hearts, withdraw, reviveitem, item, shop\n", "> Alice: /lifesteal reload\n[Alice] ", "[Alice] hand: empty");
        assertFalse(out.contains("[Alice] Set") || out.contains("eliminated") || out.contains("Gave") || out.contains("reloaded"), out);
        assertEquals(List.of("10.0 0"), hearts("Bob"));
        // The get node grants only get, so the set right after is still refused.
        seen(run("perm Alice astra.lifesteal.command.hearts.get", "Alice: /lifesteal hearts get Bob", "Alice: /lifesteal hearts set Bob 3"), "[Alice] Bob has 10 hearts.");
        assertEquals(List.of("10.0 0"), hearts("Bob"));
        seen(run("perm Alice astra.lifesteal.admin", "Alice: /lifesteal hearts set Bob 4"), "[Alice] Set Bob to 4 hearts.");
        assertEquals(List.of("4.0 0"), hearts("Bob"));
    }
}
