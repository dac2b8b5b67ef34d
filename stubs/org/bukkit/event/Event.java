// Stand-in for the Bukkit API's Event (no registry serves the Paper API). The cancelled flag lives here so
// that each Cancellable event only declares the interface.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
