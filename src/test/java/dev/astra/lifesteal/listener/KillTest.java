/*
 * Kill handling through the console host, where a kill line moves hearts from victim to killer.
 * Tests vary the settings for shared addresses, the heart bounds, restricted worlds and
 * elimination. They then check stored hearts, audit rows and blocked-kill rows. Restarting within
 * a test keeps config.yml and data.db, so later halves start from the earlier settings and counts.
 */
package dev.astra.lifesteal.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.HostTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class KillTest extends HostTestBase {
    /**
     * Alice and Bob join from different addresses, so kills between them are not blocked.
     */
    private void begin(Object... settings) throws Exception {
        start(settings);
        run("join Alice", "join Bob 127.0.0.2");
    }

    private List<String> hearts() throws Exception {
        return query("SELECT username, hearts FROM players ORDER BY username");
    }

    @Test
    void killMovesHeartsFromVictimToKillerWithAuditRows() throws Exception {
        begin();
        // Alice goes from 10 to 11 hearts, max health 22.0, while Bob goes from 10 to 9.
        String out = run("kill Alice Bob", "/lifesteal hearts get Alice", "/lifesteal hearts get Bob", "status Alice");
        assertTrue(out.contains("Alice has 11 hearts.") && out.contains("Bob has 9 hearts."), out);
        assertTrue(out.contains("[Alice] max health 22.0"), out);
        // Both rows name Alice as the actor and hold the count after each change.
        assertEquals(List.of("Alice Alice KILL_GAIN 1.0 11.0", "Bob Alice DEATH_LOSS -1.0 9.0"), query("SELECT p.username, k.username,"
                + " reason, delta, new_hearts FROM heart_audit_log JOIN players p ON p.uuid = player_uuid JOIN players k ON k.uuid = actor_uuid ORDER BY id"));
    }

    @Test
    void sameIpKillMovesNoHeartsAndIsRecorded() throws Exception {
        start();
        // Both join from one address, so with blocking on by default the kill moves nothing and is
        // logged as SAME_IP.
        run("join Alice 127.0.0.5", "join Bob 127.0.0.5", "kill Alice Bob");
        assertEquals(List.of("Alice 10.0", "Bob 10.0"), hearts());
        assertEquals(List.of("Alice Bob SAME_IP"), query("SELECT k.username, v.username, reason FROM blocked_kill_events"
                + " JOIN players k ON k.uuid = killer_uuid JOIN players v ON v.uuid = victim_uuid"));
    }

    @Test
    void sameIpSettingsEliminateTheVictimOrAllowTheKill() throws Exception {
        start("same-ip.eliminate-victim", true);
        String out = run("join Alice 127.0.0.5", "join Bob 127.0.0.5", "kill Alice Bob");
        // Eliminating the victim keeps Bob's 10 hearts and only sets the flag.
        assertTrue(out.contains("[Bob] kicked: You have been eliminated: Same-IP elimination"), out);
        assertEquals(List.of("Alice 10.0 0", "Bob 10.0 1"), query("SELECT username, hearts, eliminated FROM players ORDER BY username"));
        stop();
        // The restart keeps Bob's row, and with blocking off the same-address kill moves a heart
        // from Carol to Alice.
        start("same-ip.block-kills", false);
        run("join Alice 127.0.0.5", "join Carol 127.0.0.5", "kill Alice Carol");
        assertEquals(List.of("Alice 11.0", "Bob 10.0", "Carol 9.0"), hearts());
    }

    @Test
    void victimAtMinimumGivesTheKillerAHeartOnlyWhenConfigured() throws Exception {
        // Bob starts at the minimum of 10, and mode NONE avoids elimination, so the kill moves
        // nothing.
        begin("elimination.mode", "NONE", "hearts.minimum", 10);
        run("kill Alice Bob");
        assertEquals(List.of("Alice 10.0", "Bob 10.0"), hearts());
        stop();
        // config.yml still holds the minimum of 10, so Bob stays at 10 while Alice now gains one.
        begin("kill.victim-at-minimum-killer-gains", true);
        run("kill Alice Bob");
        assertEquals(List.of("Alice 11.0", "Bob 10.0"), hearts());
    }

    @Test
    void killerAtMaximumGainsNothingAndDropsAHeartInTheVictimsWorld() throws Exception {
        begin("hearts.maximum", 10);
        // The heart item drops in arena, Bob's world, so Alice moves there to pick it up.
        run("world Bob arena", "kill Alice Bob", "world Alice arena");
        // Alice at the maximum of 10 gains nothing, while Bob still loses one by default.
        assertEquals(List.of("Alice 10.0", "Bob 9.0"), hearts());
        String pickup = run("pickup Alice");
        assertTrue(pickup.contains("[Alice] picked up NETHER_STAR x1 \"Withdrawn Heart\""), pickup);
        stop();
        // With both settings off, Bob keeps the 9 left from the first half and nothing drops.
        begin("kill.killer-at-maximum-victim-loses", false, "kill.drop-heart-item-when-killer-at-maximum", false);
        String out = run("kill Alice Bob", "pickup Alice");
        assertTrue(out.contains("! nothing dropped in world"), out);
        assertEquals(List.of("Alice 10.0", "Bob 9.0"), hearts());
    }

    @Test
    void killerGainsOverLimitExceedsTheMaximumWithoutADrop() throws Exception {
        // Over-limit gains skip the upper bound in normalizeHearts, so Alice reaches 11 and max
        // health 22.0, and no item drops.
        begin("hearts.maximum", 10, "kill.killer-gains-over-limit", true);
        String out = run("kill Alice Bob", "status Alice", "pickup Alice");
        assertTrue(out.contains("[Alice] max health 22.0") && out.contains("! nothing dropped in world"), out);
        assertEquals(List.of("Alice 11.0", "Bob 9.0"), hearts());
    }

    @Test
    void heartCountsAreClampedToTheBounds() throws Exception {
        begin("hearts.minimum", 3);
        // The set of 50 is clamped to the maximum of 20, and the set of 1 to the minimum of 3.
        String out = run("/lifesteal hearts set Alice 50", "/lifesteal hearts set Bob 1");
        assertTrue(out.contains("Set Alice to 20 hearts.") && out.contains("Set Bob to 3 hearts."), out);
    }

    @Test
    void noHeartLossWorldsSelfKillsAndEnvironmentDeathsMoveNothing() throws Exception {
        begin("no-heart-loss-worlds", List.of("arena"));
        // A victim in arena, a self-kill and Alice's death with no killer each leave no audit row.
        run("world Bob arena", "kill Alice Bob", "kill Alice Alice", "kill Alice");
        assertEquals(List.of(), query("SELECT reason FROM heart_audit_log"));
        run("world Bob world", "kill Alice Bob");
        assertEquals(List.of("Alice 11.0", "Bob 9.0"), hearts());
    }

    @Test
    void killsInARowThatEachEliminateTheVictimAreAllStored() throws Exception {
        begin("hearts.maximum", 100);
        for (int i = 1; i <= 30; i++) {
            // Each new player joins from its own address at 1 heart, so each kill takes it to 0
            // and eliminates it.
            run("join P" + i + " 127.0.1." + i, "/lifesteal hearts set P" + i + " 1", "kill Alice P" + i);
        }
        // Thirty gains of one take Alice from 10 to 40, which the maximum of 100 allows.
        assertEquals(List.of("Alice 40.0 0", "Bob 10.0 0"), query("SELECT username, hearts, eliminated FROM players WHERE username NOT LIKE 'P%' ORDER BY username"));
        assertEquals(List.of("30"), query("SELECT COUNT(*) FROM players WHERE username LIKE 'P%' AND hearts = 0 AND eliminated = 1"));
        // No persistence failure may be logged for any of the thirty kills.
        assertFalse(output().contains("Could not persist"), output());
    }
}
