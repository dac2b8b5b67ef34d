// Stand-in for the Bukkit API's Entity (no registry serves the Paper API).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    String getName();

    World getWorld();

    Location getLocation();

    EntityScheduler getScheduler();

    /** False once the entity has left the server. */
    boolean isValid();
}
