// Stand-in for Paper's GlobalRegionScheduler (no registry serves the Paper API): tasks queue for the host's
// main thread.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);
}
