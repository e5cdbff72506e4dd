/*
 * Splits time into calendar months, each starting at midnight on the first day. A span is labelled
 * with the standalone month name and the year of its start.
 */
package com.tellalio.android.argus.utils.span_range;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar months, shown as e.g. "March 2016".
 */
public class MonthSpanRangeController extends TimeSpanRangeController {

    public MonthSpanRangeController() {
        super(Calendar.MONTH);
    }

    @Override
    protected void truncateToSpanStart(Calendar calendar) {
        // The day is set after the time is cleared. Together they give the first millisecond of
        // the month in the calendar's time zone.
        truncateToDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    public CharSequence formatSpanRange(TimeSpanRange timeSpanRange) {
        // "LLLL" is the standalone month name, so languages with case forms show the nominative.
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(new Date(timeSpanRange.getFromTimestamp()));
    }
}
