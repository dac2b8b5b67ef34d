// Stand-in for the Bukkit API's ItemStack (no registry serves the Paper API).
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;
    private Map<DataComponentType<?>, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy: changes reach the stack only through editMeta. */
    public ItemMeta getItemMeta() {
        // This never gives null, even for AIR, whereas Bukkit gives null for AIR.
        return meta == null ? new ItemMeta() : meta.copy();
    }

    /**
     * This always returns true, even for AIR, where Paper returns false because an AIR stack has
     * no meta.
     */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta edited = getItemMeta();
        consumer.accept(edited);
        meta = edited;
        return true;
    }

    public <T> void setData(DataComponentType<T> type, Object value) {
        data.put(type, value);
    }

    /** Type and meta, not amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            copy.data = new LinkedHashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    /** How the host prints an item: material, amount, plain name and lore. */
    @Override
    public String toString() {
        String text = type + " x" + amount;
        if (meta != null && meta.hasDisplayName()) {
            text += " \"" + Server.plain(meta.displayName()) + "\"";
        }
        if (meta != null && !meta.lore().isEmpty()) {
            text += " [" + meta.lore().stream().map(Server::plain).collect(Collectors.joining(" | ")) + "]";
        }
        return text;
    }
}
