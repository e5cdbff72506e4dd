package com.tellalio.android.argus.check_ins.timeline.formatters;

import java.util.Locale;

/**
 * Seconds as hours and minutes, rounded to the minute: 27300 gives "7h 35m", 2700 gives "45m".
 */
public class HourAndMinutesDurationFormatter extends NumberFormatter {

    private static final long serialVersionUID = 1L;

    @Override
    protected CharSequence formatValue(double value) {
        long minutes = Math.max(0L, Math.round(value / 60d));
        if (minutes < 60) {
            return minutes + "m";
        }
        return String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60);
    }
}
