/*
 * Checks what losing the last heart does under each elimination mode and how ban lengths follow
 * permissions. It runs simulated joins, kills and admin commands, then reads the transcript and
 * the players table. Each victim joins from its own address.
 */
package dev.astra.lifesteal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.HostTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EliminationTest extends HostTestBase {
    @Test
    void reviveOfAnOnlinePlayerRefreshesTheCachedProfile() throws Exception {
        // Starting at one heart, the first kill eliminates the victim, and revive then sets three
        // hearts.
        start("elimination.mode", "SPECTATOR_LOCK", "hearts.starting", 1, "elimination.hearts-after-revive", 3);
        run("join Alice", "join Bob 127.0.0.2", "kill Alice Bob");
        String revived = run("/lifesteal revive Bob", "/lifesteal hearts get Bob", "status Bob", "kill Alice Bob", "/lifesteal hearts get Bob");
        assertTrue(revived.contains("[console] Bob has 3 hearts."), revived);
        // Max health counts two points per heart, so 6.0 shows the three revived hearts reached
        // the online player.
        assertTrue(revived.contains("[Bob] max health 6.0, health 2.0, SURVIVAL, online"), revived);
        // Dropping from 3 to 2 on the second kill shows the kill started from the revived count.
        assertTrue(revived.contains("[console] Bob has 2 hearts."), revived);
    }

    @Test
    void eliminationOfAnOnlinePlayerReachesTheCachedProfile() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK", "hearts.starting", 1);
        run("join Alice", "join Bob 127.0.0.2", "kill Alice Bob", "/lifesteal hearts add Bob 10", "Bob: /lifesteal shop");
        // The added hearts cover the price, so the refusal comes from the elimination alone.
        String click = run("click Bob 13");
        assertTrue(click.contains("[Bob] Eliminated players cannot use the shop."), click);
    }

    @Test
    void tempBanKicksAtTheMinimumAndRefusesLoginUntilTheBanEnds() throws Exception {
        // A zero duration for this permission means its holder is not kept out after elimination.
        start("hearts.starting", 1, "elimination.permission-ban-durations", List.of(Map.of("permission", "ban.none", "duration", "0s")));
        run("join Alice", "join Bob 127.0.0.2", "join Carol 127.0.0.3", "perm Carol ban.none");
        String out = run("kill Alice Bob", "join Bob 127.0.0.2", "kill Alice Carol", "join Carol 127.0.0.3");
        assertTrue(out.contains("[Bob] kicked: You have been eliminated: Lost all hearts"), out);
        // The player without the permission is refused on rejoin, while the holder joins again.
        assertTrue(out.contains("[Bob] refused: Eliminated") && out.contains("[server] Carol joined"), out);
    }

    @Test
    void spectatorLockCancelsBreakPlaceDamageAndPickup() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK", "hearts.starting", 1, "hearts.maximum", 1);
        run("join Alice", "join Bob 127.0.0.2");
        // The final break by the other player must stay allowed, so only the eliminated player is
        // locked.
        String out = run("kill Alice Bob", "break Bob", "place Bob", "hurt Bob 1", "pickup Bob", "break Alice");
        assertTrue(out.contains("[Bob] game mode SPECTATOR") && out.contains("(BlockBreakEvent allowed)"), out);
        for (String event : List.of("BlockBreak", "BlockPlace", "EntityDamage", "PlayerPickupItem")) {
            assertTrue(out.contains("(" + event + "Event cancelled)"), out);
        }
    }

    @Test
    void noneModeLeavesThePlayerAtTheMinimum() throws Exception {
        start("elimination.mode", "NONE", "hearts.starting", 1);
        run("join Alice", "join Bob 127.0.0.2");
        String out = run("kill Alice Bob", "status Bob");
        assertTrue(out.contains("[Bob] max health 2.0, health 2.0, SURVIVAL, online"), out);
        // The status shows one heart's worth of max health, while the stored count is zero and the
        // row is not marked eliminated.
        assertEquals(List.of("0.0 0"), query("SELECT hearts, eliminated FROM players WHERE username = 'Bob'"));
    }

    @Test
    void banLengthAndBypassFollowPermissions() throws Exception {
        start();
        run("join Bob", "perm Bob astra.lifesteal.ban.short", "join Eve", "perm Eve astra.lifesteal.elimination.bypass");
        String bob = run("/lifesteal eliminate Bob", "join Bob");
        assertTrue(bob.contains("Banned for 23h 59m.") && bob.contains("You can rejoin in 23h 59m."), bob);
        run("/lifesteal eliminate Eve");
        // The bypass permission leaves that player's row uneliminated.
        assertEquals(List.of("Bob 1", "Eve 0"), query("SELECT username, eliminated FROM players ORDER BY username"));
        stop();
        start("elimination.permission-ban-durations", List.of(Map.of("permission", "astra.lifesteal.ban.short", "duration", "1d"),
                Map.of("permission", "ban.hour", "duration", "1h"), Map.of("permission", "ban.month", "duration", "30d")));
        run("join Carol", "perm Carol astra.lifesteal.ban.short", "perm Carol ban.hour", "perm Carol ban.month", "join Dave", "perm Dave ban.month");
        String carol = run("/lifesteal eliminate Carol");
        // Holding all three durations, the player gets the shortest, one hour, shown a minute
        // short.
        assertTrue(carol.contains("Banned for 59m."), carol);
        String dave = run("/lifesteal eliminate Dave");
        // The 30d entry yields a ban shown just under seven days.
        assertTrue(dave.contains("Banned for 6d 23h 59m."), dave);
    }
}
