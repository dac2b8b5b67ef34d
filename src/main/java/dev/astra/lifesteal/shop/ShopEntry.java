/*
 * Holds one shop item's mutable settings: its slot, price, permission, display look and commands.
 * The permission, material and name setters fall back to the constructor's defaults on null, and
 * the list setters store a copy. view() freezes the purchase-relevant fields into a ShopEntryView
 * record.
 */
package dev.astra.lifesteal.shop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public final class ShopEntry {
    private final String id;
    private boolean enabled;
    private int slot;
    private double price;
    private String permission;
    private Material material;
    private String name;
    private List<String> lore;
    private boolean enchanted;
    private List<String> commands;

    /**
     * New entries start disabled in slot 0 at a price of 1.0, with no permission, a chest icon, a
     * name built from the id and a single lore line.
     */
    public ShopEntry(String id) {
        this.id = id;
        this.enabled = false;
        this.slot = 0;
        this.price = 1.0D;
        this.permission = "";
        this.material = Material.CHEST;
        this.name = "<gold>" + id;
        this.lore = new ArrayList<>(List.of("<gray>Price: <red>{price}</red> hearts"));
        this.enchanted = false;
        this.commands = new ArrayList<>();
    }

    public String id() {
        return this.id;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int slot() {
        return this.slot;
    }

    public void slot(int slot) {
        this.slot = slot;
    }

    public double price() {
        return this.price;
    }

    public void price(double price) {
        this.price = price;
    }

    public String permission() {
        return this.permission;
    }

    /**
     * An empty string stands for no permission, so null is stored as empty and the field is never
     * null.
     */
    public void permission(String permission) {
        this.permission = permission == null ? "" : permission;
    }

    public Material material() {
        return this.material;
    }

    public void material(Material material) {
        this.material = material == null ? Material.CHEST : material;
    }

    public String name() {
        return this.name;
    }

    public void name(String name) {
        this.name = name == null ? "<gold>" + this.id : name;
    }

    /**
     * Returns the live list, so changes made by the caller alter this entry.
     */
    public List<String> lore() {
        return this.lore;
    }

    /**
     * Copies the argument into a new mutable list, so later changes to the caller's list don't
     * reach the entry; the argument must not be null.
     */
    public void lore(List<String> lore) {
        this.lore = new ArrayList<>(lore);
    }

    public boolean enchanted() {
        return this.enchanted;
    }

    public void enchanted(boolean enchanted) {
        this.enchanted = enchanted;
    }

    public List<String> commands() {
        return this.commands;
    }

    public void commands(List<String> commands) {
        this.commands = new ArrayList<>(commands);
    }

    /**
     * Commands go through List.copyOf, so the view stays fixed when the entry is edited
     * afterwards.
     */
    public ShopEntryView view() {
        return new ShopEntryView(this.id, this.enabled, this.slot, this.price, this.permission, List.copyOf(this.commands));
    }
}
