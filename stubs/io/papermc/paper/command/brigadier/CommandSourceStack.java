// Stand-in for Paper's CommandSourceStack (no registry serves the Paper API).
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
