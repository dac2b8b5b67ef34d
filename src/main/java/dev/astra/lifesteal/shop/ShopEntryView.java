/*
 * Read-only snapshot of an entry's purchase fields, built by ShopEntry.view().
 */
package dev.astra.lifesteal.shop;

import java.util.List;

public record ShopEntryView(String id, boolean enabled, int slot, double price, String permission, List<String> commands) {
}
