// Stand-in for the Bukkit API's Material (no registry serves the Paper API): the materials the plug-in, its
// default files and the host use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ANVIL, APPLE, ARROW, BEACON, BLACK_STAINED_GLASS_PANE, CHEST, COBBLESTONE, CRAFTING_TABLE, DIAMOND,
    DIAMOND_BLOCK, DIRT, EMERALD, GOLD_BLOCK, GOLD_INGOT, GOLDEN_APPLE, GRAY_STAINED_GLASS_PANE, IRON_INGOT,
    LIME_CONCRETE, LIME_DYE, NETHERITE_INGOT, NETHER_STAR, OBSIDIAN, RED_CONCRETE, STICK, STONE, TOTEM_OF_UNDYING;

    public boolean isAir() {
        return this == AIR;
    }

    /** Accepts any case and an optional minecraft: prefix; null when nothing matches. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
