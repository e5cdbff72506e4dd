package com.tellalio.android.sleeptime.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times, dates and durations for the SleepTime screens by style.
 */
public final class Formatter {

    /** Clock time with AM/PM, e.g. "6:45 AM". */
    public static final int STYLE_TIME = 2;
    /** Clock time without AM/PM, which is shown apart, e.g. "11:30". */
    public static final int STYLE_TIME_NO_AM_PM = 4;
    /** Date title, e.g. "Monday, Mar 7". */
    public static final int STYLE_DATE_TITLE = 8;
    /** Date of a list row, e.g. "Mon, Mar 7". */
    public static final int STYLE_DATE_ROW = 16;
    /** Month header, e.g. "March 2016". */
    public static final int STYLE_MONTH = 32;
    /** A duration of a minute or more in milliseconds, e.g. "4:05". */
    public static final int STYLE_DURATION_MINUTES = 128;
    /** A duration under a minute in milliseconds, e.g. "45 s". */
    public static final int STYLE_DURATION_SECONDS = 256;

    private Formatter() {
    }

    public static String format(long value, int style) {
        switch (style) {
            case STYLE_TIME:
                return date(value, "h:mm a");
            case STYLE_TIME_NO_AM_PM:
                return date(value, "h:mm");
            case STYLE_DATE_TITLE:
                return date(value, "EEEE, MMM d");
            case STYLE_DATE_ROW:
                return date(value, "EEE, MMM d");
            case STYLE_MONTH:
                return date(value, "LLLL yyyy");
            case STYLE_DURATION_MINUTES: {
                long seconds = Math.max(0, value) / 1000;
                return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
            }
            case STYLE_DURATION_SECONDS:
                return String.format(Locale.getDefault(), "%d s", Math.max(0, value) / 1000);
            default:
                throw new IllegalArgumentException("Unknown style " + style);
        }
    }

    private static String date(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }
}
