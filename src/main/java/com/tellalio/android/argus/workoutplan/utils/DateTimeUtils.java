/*
 * Static date helpers that work in the device's default time zone and locale.
 */
package com.tellalio.android.argus.workoutplan.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the workout-plan screens.
 */
public class DateTimeUtils {

    /** The date's local midnight. */
    public static Date resetFromDate(Date date) {
        // Calendar.getInstance uses the default time zone, so the midnight is local to the device.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String getFormatedDateString(Date date, String pattern) {
        // A new formatter per call with the default locale, so month and day names follow the
        // device language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
