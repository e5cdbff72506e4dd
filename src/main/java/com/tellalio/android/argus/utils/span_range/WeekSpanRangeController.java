/*
 * Splits time into weeks that start at midnight on the calendar's first day of the week. A week is
 * labelled by its first and last day, with the year shown only after the last day.
 */
package com.tellalio.android.argus.utils.span_range;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Weeks starting on the locale's first day of the week, shown as e.g. "7 Mar - 13 Mar 2016".
 */
public class WeekSpanRangeController extends TimeSpanRangeController {

    public WeekSpanRangeController() {
        super(Calendar.WEEK_OF_YEAR);
    }

    @Override
    protected void truncateToSpanStart(Calendar calendar) {
        truncateToDay(calendar);
        // Counts how many days the date lies past the week start. When Monday (2) is the first
        // day, a Sunday (1) gives (1-2+7)%7 = 6. The +7 keeps the value from going negative.
        int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
        // Going back through DAY_OF_MONTH crosses month and year boundaries as needed.
        calendar.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
    }

    @Override
    public CharSequence formatSpanRange(TimeSpanRange timeSpanRange) {
        Locale locale = Locale.getDefault();
        // The end is the range's inclusive last millisecond, so it falls on the week's last day
        // and not on the next week's start.
        return new SimpleDateFormat("d MMM", locale).format(new Date(timeSpanRange.getFromTimestamp())) + " - "
                + new SimpleDateFormat("d MMM yyyy", locale).format(new Date(timeSpanRange.getToTimestamp()));
    }
}
