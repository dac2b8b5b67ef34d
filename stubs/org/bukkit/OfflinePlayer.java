// Stand-in for the Bukkit API's OfflinePlayer (no registry serves the Paper API).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();

    /** The online player, or null. */
    Player getPlayer();
}
