package com.tellalio.android.argus.check_ins.timeline.formatters;

import java.util.Locale;

/**
 * An offset in milliseconds from midnight as a 24-hour clock time: -5400000 gives "22:30",
 * 3600000 gives "01:00".
 */
public class RelativeTimeOffsetFormatter extends NumberFormatter {

    private static final long serialVersionUID = 1L;

    private static final long MINUTES_IN_DAY = 24 * 60;

    @Override
    protected CharSequence formatValue(double value) {
        long minutes = Math.round(value / 60000d) % MINUTES_IN_DAY;
        if (minutes < 0) {
            minutes += MINUTES_IN_DAY;
        }
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
