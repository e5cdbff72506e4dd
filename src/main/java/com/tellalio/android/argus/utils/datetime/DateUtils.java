package com.tellalio.android.argus.utils.datetime;

import android.content.Context;

import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import org.joda.time.DateTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers in the device's default time zone and locale. Day counting is that of
 * {@link com.tellalio.android.argus.utils.DateUtils}.
 */
public final class DateUtils {

    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MINUTES_IN_DAY = 24 * 60;

    private static final String PREFERENCES_NAME = "DateUtils";
    private static final String KEY_NE_LOG_DATE = "ne_log_date";

    private DateUtils() {
    }

    public static long countTimestampInDaysFromTimestampInMilliseconds(long timestampInMilliseconds, TimeZone timeZone) {
        return com.tellalio.android.argus.utils.DateUtils.countTimestampInDaysFromTimestampInMilliseconds(
                timestampInMilliseconds, timeZone);
    }

    public static long countTimestampInDaysFromTimestampInMilliseconds(long timestampInMilliseconds,
                                                                       DateTimeZone dateTimeZone) {
        return com.tellalio.android.argus.utils.DateUtils.countTimestampInDaysFromTimestampInMilliseconds(
                timestampInMilliseconds, dateTimeZone);
    }

    public static Date addDays(Date date, int days) {
        return getFromDate(date, "D", days);
    }

    /**
     * Moves the date by an amount of calendar units: "D" days, "W" weeks, "M" months, "Y" years.
     */
    public static Date getFromDate(Date date, String unit, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if ("D".equals(unit)) {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
        } else if ("W".equals(unit)) {
            calendar.add(Calendar.WEEK_OF_YEAR, amount);
        } else if ("M".equals(unit)) {
            calendar.add(Calendar.MONTH, amount);
        } else if ("Y".equals(unit)) {
            calendar.add(Calendar.YEAR, amount);
        } else {
            throw new IllegalArgumentException("Unknown calendar unit " + unit);
        }
        return calendar.getTime();
    }

    /**
     * The same calendar day at the current time of day.
     */
    public static Date resetToCurrentTime(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * The start (00:00:00.000) of the date's day.
     */
    public static Date resetFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        truncateToDay(calendar);
        return calendar.getTime();
    }

    public static String getFormatedDateString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * @param timeZoneValue a zone id or a "GMT+hh:mm" offset, as {@link #getTimeZoneValue} gives
     */
    public static String getFormattedDateString(Date date, String pattern, String timeZoneValue) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneValue != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneValue));
        }
        return format.format(date);
    }

    public static String getFormattedForCurrentTimeZone(String pattern) {
        return getFormatedDateString(new Date(), pattern);
    }

    public static String getLocalTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The zone's current offset from UTC, e.g. "Europe/Prague" in summer gives "GMT+02:00".
     */
    public static String getTimeZoneValue(String timeZoneName) {
        int offsetInMinutes = TimeZone.getTimeZone(timeZoneName).getOffset(System.currentTimeMillis()) / 60000;
        int absolute = Math.abs(offsetInMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", offsetInMinutes < 0 ? '-' : '+', absolute / 60, absolute % 60);
    }

    /**
     * The local wall-clock time of the date read as UTC, e.g. 10:00 at GMT+02:00 gives 08:00.
     */
    public static Date convertToUTC(Date date, Context context) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static void setNELogDate(Date date, Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_NE_LOG_DATE, date.getTime()).apply();
    }

    /**
     * The date last stored by {@link #setNELogDate}, or now when none is.
     */
    public static Date getNELogDate(Context context) {
        long stored = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_NE_LOG_DATE, -1);
        return stored >= 0 ? new Date(stored) : new Date();
    }

    /**
     * From the first to the last millisecond (inclusive) of the month.
     */
    public static TimeSpanRange forMonth(MonthAndYear monthAndYear) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(monthAndYear.getTimestamp());
        truncateToDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        long from = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, 1);
        return new TimeSpanRange(from, calendar.getTimeInMillis() - 1);
    }

    private static void truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
