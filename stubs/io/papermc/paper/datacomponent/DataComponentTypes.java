// Stand-in for Paper's DataComponentTypes (no registry serves the Paper API).
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.TooltipDisplay;

public final class DataComponentTypes {
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = new DataComponentType<>("tooltip_display");

    private DataComponentTypes() {
    }
}
