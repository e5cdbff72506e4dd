/*
 * Holds a calendar month as the timestamp of its first millisecond in the device's time zone, so
 * that two values of the same month have equal timestamps. It can be passed between screens as a
 * Serializable intent extra.
 */
package com.tellalio.android.argus.settings;

import android.content.Intent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A calendar month of a year, such as a report's month; kept as the first moment of that month.
 */
public class MonthAndYear implements Serializable {

    public static final String INTENT_EXTRA_KEY = "MonthAndYear";

    private final long mTimestamp;

    public MonthAndYear(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Keeps year and month and moves the time to day 1 at 00:00:00; a moment on the 17th at
        // 15:42 becomes the 1st at 00:00:00.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        // set with year to second leaves milliseconds untouched, so two times in the same month
        // would otherwise still differ.
        calendar.set(Calendar.MILLISECOND, 0);
        mTimestamp = calendar.getTimeInMillis();
    }

    public static MonthAndYear now() {
        return new MonthAndYear(System.currentTimeMillis());
    }

    public static MonthAndYear fromIntent(Intent intent) {
        // Gives null both for a null intent and for an intent without this extra.
        return intent == null ? null : (MonthAndYear) intent.getSerializableExtra(INTENT_EXTRA_KEY);
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String toFormattedString() {
        // The month name follows the device locale.
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mTimestamp);
    }
}
