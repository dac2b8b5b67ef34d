// Stand-in for the Bukkit API's AsyncPlayerPreLoginEvent (no registry serves the Paper API).
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    private final String name;
    private final UUID uuid;
    private Result result = Result.ALLOWED;
    private Component kickMessage;

    public AsyncPlayerPreLoginEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    /**
     * Only two results exist in this stub; Bukkit's Result also has KICK_FULL, KICK_WHITELIST and
     * KICK_OTHER.
     */
    public enum Result { ALLOWED, KICK_BANNED }
}
