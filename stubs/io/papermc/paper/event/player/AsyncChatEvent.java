// Stand-in for Paper's AsyncChatEvent (no registry serves the Paper API).
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper, handlers here cannot replace the message.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }
}
