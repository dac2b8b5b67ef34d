// Stand-in for the Bukkit API's Attribute (no registry serves the Paper API).
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
