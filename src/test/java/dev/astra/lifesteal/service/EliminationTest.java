package dev.astra.lifesteal.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.astra.lifesteal.HostTestBase;

import org.junit.jupiter.api.Test;

class EliminationTest extends HostTestBase {
    @Test
    void reviveOfAnOnlinePlayerRefreshesTheCachedProfile() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK", "hearts.starting", 1, "elimination.hearts-after-revive", 3);
        run("join Alice", "join Bob 127.0.0.2", "kill Alice Bob");
        String revived = run("/lifesteal revive Bob", "/lifesteal hearts get Bob", "status Bob", "kill Alice Bob", "/lifesteal hearts get Bob");
        assertTrue(revived.contains("[console] Bob has 3 hearts."), revived);
        assertTrue(revived.contains("[Bob] max health 6.0, health 2.0, SURVIVAL, online"), revived);
        assertTrue(revived.contains("[console] Bob has 2 hearts."), revived);
    }

    @Test
    void eliminationOfAnOnlinePlayerReachesTheCachedProfile() throws Exception {
        start("elimination.mode", "SPECTATOR_LOCK", "hearts.starting", 1);
        run("join Alice", "join Bob 127.0.0.2", "kill Alice Bob", "/lifesteal hearts add Bob 10", "Bob: /lifesteal shop");
        String click = run("click Bob 13");
        assertTrue(click.contains("[Bob] Eliminated players cannot use the shop."), click);
    }
}
