// Stand-in for the Bukkit API's Cancellable (no registry serves the Paper API).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
