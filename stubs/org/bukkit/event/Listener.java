// Stand-in for the Bukkit API's Listener (no registry serves the Paper API).
package org.bukkit.event;

public interface Listener {
}
