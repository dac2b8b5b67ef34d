// Stand-in for the Bukkit API's Location (no registry serves the Paper API): only the world matters here.
package org.bukkit;

public record Location(World world) {
}
