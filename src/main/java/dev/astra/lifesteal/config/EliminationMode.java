package dev.astra.lifesteal.config;

/**
 * What elimination does to a player: nothing, a timed ban, or spectator mode with a lock.
 */
public enum EliminationMode {
    NONE,
    TEMP_BAN,
    SPECTATOR_LOCK
}
