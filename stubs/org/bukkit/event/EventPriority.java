// Stand-in for the Bukkit API's EventPriority (no registry serves the Paper API): handlers run in this order.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
