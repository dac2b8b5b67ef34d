package dev.astra.lifesteal.util;

import java.time.Duration;

public final class DurationFormatter {
    private DurationFormatter() {
    }

    /**
     * Days, hours and minutes without zero leading parts, e.g. "6d 23h 59m" or "5m". Under a
     * minute only seconds are shown, e.g. "45s".
     */
    public static String format(Duration duration) {
        long days = duration.toDays();
        int hours = duration.toHoursPart();
        int minutes = duration.toMinutesPart();
        if (days > 0) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes > 0 ? minutes + "m" : Math.max(0, duration.toSecondsPart()) + "s";
    }
}
