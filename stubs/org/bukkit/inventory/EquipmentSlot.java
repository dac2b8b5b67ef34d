// Stand-in for the Bukkit API's EquipmentSlot (no registry serves the Paper API).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
