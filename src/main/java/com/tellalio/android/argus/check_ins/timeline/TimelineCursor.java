package com.tellalio.android.argus.check_ins.timeline;

import android.database.Cursor;

import com.tellalio.android.argus.check_ins.CheckInsCursor;

/**
 * All check-ins of the local store, newest first.
 */
public class TimelineCursor extends CheckInsCursor {

    public TimelineCursor(Cursor cursor) {
        super(cursor);
    }
}
