package com.tellalio.android.sleeptime.util;

import java.util.Calendar;
import java.util.TimeZone;

public class TellalioCalendar {

    private static TimeZone timeZone;

    /**
     * tzOffset is in milliseconds, for example 3600000 for UTC+1. The cached TimeZone is shared by
     * all calls, and each call overwrites its raw offset.
     */
    public static void setTimezone(Calendar c, int tzOffset) {
        if(timeZone == null)
            timeZone = TimeZone.getDefault();

        timeZone.setRawOffset(tzOffset);

        // ZONE_OFFSET is in milliseconds
        c.set(Calendar.ZONE_OFFSET, tzOffset);
        c.setTimeZone(timeZone);
    }

}
