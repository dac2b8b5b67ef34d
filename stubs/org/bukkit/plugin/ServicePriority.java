// Stand-in for the Bukkit API's ServicePriority (no registry serves the Paper API).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
