/*
 * Immutable snapshot of a player's lifesteal state, where an unset elimination time or eliminator
 * is empty.
 */
package dev.astra.lifesteal.api;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

public record LifestealPlayer(UUID uuid, String username, double hearts, boolean eliminated,
                              Optional<Instant> eliminatedAt, Optional<UUID> eliminatedBy) {
}
