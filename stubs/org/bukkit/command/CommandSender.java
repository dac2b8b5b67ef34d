// Stand-in for the Bukkit API's CommandSender (no registry serves the Paper API): an Adventure Audience whose
// implementations print what they receive.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    @Override
    void sendMessage(Component message);
}
