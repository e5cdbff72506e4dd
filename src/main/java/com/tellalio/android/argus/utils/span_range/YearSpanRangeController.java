/*
 * Splits time into calendar years that start at midnight on the first of January. Each year is
 * labelled with its four-digit number alone.
 */
package com.tellalio.android.argus.utils.span_range;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar years, shown as e.g. "2016".
 */
public class YearSpanRangeController extends TimeSpanRangeController {

    public YearSpanRangeController() {
        super(Calendar.YEAR);
    }

    @Override
    protected void truncateToSpanStart(Calendar calendar) {
        truncateToDay(calendar);
        // DAY_OF_YEAR 1 is the first day of the calendar's year, and the time was already cleared
        // to midnight.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
    }

    @Override
    public CharSequence formatSpanRange(TimeSpanRange timeSpanRange) {
        return new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date(timeSpanRange.getFromTimestamp()));
    }
}
