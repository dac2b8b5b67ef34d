// Stand-in for Paper's TooltipDisplay item component and its builder (no registry serves the Paper API).
package io.papermc.paper.datacomponent.item;

public final class TooltipDisplay {
    private boolean hideTooltip;

    public static TooltipDisplay tooltipDisplay() {
        return new TooltipDisplay();
    }

    public TooltipDisplay hideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
        return this;
    }
}
