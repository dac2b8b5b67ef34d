package dev.astra.lifesteal.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

public final class ItemComponents {
    private ItemComponents() {
    }

    /**
     * Item names and lore are italic by default. This turns that off unless the text sets italics
     * itself.
     */
    public static Component noDefaultItalics(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
