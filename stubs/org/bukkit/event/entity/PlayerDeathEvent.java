// Stand-in for the Bukkit API's PlayerDeathEvent (no registry serves the Paper API).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    /** The player who died; getKiller() on it names the killer, if any. */
    public Player getEntity() {
        return player;
    }
}
