/*
 * Wraps a database cursor over stored check-ins. On first request it parses a row's JSON column
 * into a CheckIn and caches the result by position. Observers registered here are kept in its own
 * observable rather than on the wrapped cursor, and they are notified only when the store calls
 * onContentChanged.
 */
package com.tellalio.android.argus.check_ins;

import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.SparseArray;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

/**
 * Rows of the local check-in store; each row's check-in (without its fragments) is read from its
 * JSON column. Content observers hear of every later change of the store.
 */
public class CheckInsCursor extends CursorWrapper {

    public static final String COLUMN_JSON = "json";

    /**
     * Parsed check-ins keyed by row position; entries are filled lazily and are never cleared
     * during this cursor's life.
     */
    private final SparseArray<ICheckIn> mCheckIns = new SparseArray<>();
    private final ContentObservable mContentObservable = new ContentObservable();

    public CheckInsCursor(Cursor cursor) {
        super(cursor);
    }

    public ICheckIn getObjectAtPosition(int position) {
        ICheckIn checkIn = mCheckIns.get(position);
        // A closed cursor, a position out of range, or a row whose JSON fails to parse yields
        // null. Failures are not cached, so such a row is read again on the next call.
        if (checkIn == null && !isClosed() && moveToPosition(position)) {
            String json = getString(getColumnIndexOrThrow(COLUMN_JSON));
            try {
                checkIn = ObjectMapperProvider.getSharedJsonInstance().readValue(json, CheckIn.class);
                mCheckIns.put(position, checkIn);
            } catch (Exception e) {
                Log.e("CheckInsCursor", "Could not read check-in " + json, e);
            }
        }
        return checkIn;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        mContentObservable.registerObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        mContentObservable.unregisterObserver(observer);
    }

    /** Called by the store after it changed. */
    public void onContentChanged() {
        // selfChange is false and no URI is given, so every observer receives a general change of
        // the whole store.
        mContentObservable.dispatchChange(false, null);
    }
}
