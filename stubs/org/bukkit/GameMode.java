// Stand-in for the Bukkit API's GameMode (no registry serves the Paper API).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
