// Stand-in for the Bukkit API's Plugin (no registry serves the Paper API).
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
