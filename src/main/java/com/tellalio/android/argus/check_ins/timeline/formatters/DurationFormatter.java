/*
 * Negative and fractional seconds are clamped and rounded first. The value is then split into
 * hours, minutes and seconds using Locale.US, so the digits stay ASCII.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import java.util.Locale;

/**
 * Seconds as a clock: "M:SS" under an hour, "H:MM:SS" from an hour on or always when full.
 */
public class DurationFormatter extends NumberFormatter {

    private static final long serialVersionUID = 1L;

    private boolean mAlwaysFull;

    public DurationFormatter() {
        this(false);
    }

    public DurationFormatter(boolean alwaysFull) {
        mAlwaysFull = alwaysFull;
    }

    public void setAlwaysFull(boolean alwaysFull) {
        mAlwaysFull = alwaysFull;
    }

    @Override
    protected CharSequence formatValue(double value) {
        // Example: 3725.4 rounds to 3725, giving hours 1 and "1:02:05"; -5 becomes "0:00".
        long seconds = Math.max(0L, Math.round(value));
        long hours = seconds / 3600;
        if (hours > 0 || mAlwaysFull) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Hours are 0 here, so minutes are not wrapped: 125 gives "2:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
