/*
 * Immutable record of one player's lifesteal state: hearts, elimination details, last IP hash and
 * a version number. withHearts copies every field except hearts.
 */
package dev.astra.lifesteal.model;

import java.time.Instant;
import java.util.UUID;

public record PlayerProfile(
        UUID uuid,
        String username,
        double hearts,
        boolean eliminated,
        Instant eliminatedAt,
        Instant eliminatedUntil,
        UUID eliminatedBy,
        String lastIpHash,
        int version
) {
    public PlayerProfile withHearts(double newHearts) {
        return new PlayerProfile(uuid, username, newHearts, eliminated, eliminatedAt, eliminatedUntil, eliminatedBy, lastIpHash, version);
    }
}
