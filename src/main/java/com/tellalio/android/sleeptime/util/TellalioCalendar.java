package com.tellalio.android.sleeptime.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TellalioCalendar {

    private static TimeZone timeZone;

    /**
     * tzOffset is in milliseconds, for example 3600000 for UTC+1. Each call takes its own copy of
     * the default TimeZone and sets its raw offset, so calendars set earlier keep theirs.
     */
    public static void setTimezone(Calendar c, int tzOffset) {
        timeZone = TimeZone.getDefault();

        timeZone.setRawOffset(tzOffset);

        // ZONE_OFFSET is in milliseconds
        c.set(Calendar.ZONE_OFFSET, tzOffset);
        c.setTimeZone(timeZone);
    }

}
