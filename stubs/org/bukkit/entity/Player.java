// Stand-in for the Bukkit API's Player (no registry serves the Paper API).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    AttributeInstance getAttribute(Attribute attribute);

    double getHealth();

    void setHealth(double health);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    Player getKiller();

    /** Disconnects the player with the message; PlayerQuitEvent follows. */
    void kick(Component message);
}
