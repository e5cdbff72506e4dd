package com.tellalio.android.argus.utils.span_range;

import java.util.Calendar;

/**
 * Walks through consecutive calendar spans (weeks, months, years) in the default time zone,
 * starting with the span that holds the current time. It cannot step past the current span into
 * the future, nor back before the span holding the epoch.
 */
public abstract class TimeSpanRangeController {

    private final int mCalendarField;
    private final Calendar mSpanStart;

    protected TimeSpanRangeController(int calendarField) {
        mCalendarField = calendarField;
        mSpanStart = Calendar.getInstance();
        truncateToSpanStart(mSpanStart);
    }

    /**
     * Moves the calendar back to the first millisecond of its span.
     */
    protected abstract void truncateToSpanStart(Calendar calendar);

    public abstract CharSequence formatSpanRange(TimeSpanRange timeSpanRange);

    /**
     * From the first to the last millisecond of the current span, both inclusive.
     */
    public TimeSpanRange getSpanRange() {
        return new TimeSpanRange(mSpanStart.getTimeInMillis(), shifted(1).getTimeInMillis() - 1);
    }

    public boolean hasPrevSpanRange() {
        return mSpanStart.getTimeInMillis() > 0;
    }

    public boolean hasNextSpanRange() {
        return shifted(1).getTimeInMillis() <= System.currentTimeMillis();
    }

    public boolean moveToPrevSpanRange() {
        if (!hasPrevSpanRange()) {
            return false;
        }
        mSpanStart.add(mCalendarField, -1);
        truncateToSpanStart(mSpanStart);
        return true;
    }

    public boolean moveToNextSpanRange() {
        if (!hasNextSpanRange()) {
            return false;
        }
        mSpanStart.add(mCalendarField, 1);
        truncateToSpanStart(mSpanStart);
        return true;
    }

    private Calendar shifted(int spans) {
        Calendar calendar = (Calendar) mSpanStart.clone();
        calendar.add(mCalendarField, spans);
        truncateToSpanStart(calendar);
        return calendar;
    }

    protected static void truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
