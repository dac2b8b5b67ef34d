// Stand-in for the Bukkit API's BukkitScheduler (no registry serves the Paper API): tasks queue for the host's
// main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
}
