// Stand-in for the Bukkit API's ItemMeta (no registry serves the Paper API).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private Component displayName;
    private List<Component> lore = new ArrayList<>();
    private PersistentDataContainer container = new PersistentDataContainer();
    private Boolean glint;

    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }
    public boolean hasDisplayName() { return displayName != null; }
    /**
     * This never gives null and hands out the stored list itself, while Paper's lore() gives null
     * when the item has no lore.
     */
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lore) { this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return container; }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = new ArrayList<>(lore);
        copy.container = container.copy();
        copy.glint = glint;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(displayName, meta.displayName)
                && lore.equals(meta.lore) && container.equals(meta.container) && Objects.equals(glint, meta.glint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, container, glint);
    }
}
