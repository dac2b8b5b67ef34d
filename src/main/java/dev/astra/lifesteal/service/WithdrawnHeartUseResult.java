package dev.astra.lifesteal.service;

/**
 * Outcome of using a withdrawn heart: hearts added, health restored, or nothing changed.
 */
public enum WithdrawnHeartUseResult {
    GAINED_HEART,
    HEALED,
    NO_EFFECT
}
