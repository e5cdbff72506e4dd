/*
 * Serves the rows of a CheckInsCursor to a list view, reading each item as the cursor's parsed
 * check-in and using the row position as its id. One observer is registered on the current cursor
 * and re-notifies the list on the main thread. Swapping cursors moves that observer to the new
 * cursor and closes the old one.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;

/**
 * A list adapter over a check-ins cursor; tells its observers when the store behind the cursor
 * changes. Subclasses make the item views.
 */
public abstract class CheckInsCursorListAdapter extends BaseAdapter {

    /**
     * Only stored here for subclasses; this class never calls it.
     */
    protected CheckInsFragmentsLoader mCheckInsFragmentsLoader;
    private CheckInsCursor mCursor;
    /**
     * Bound to the main looper so the list is notified on the UI thread even when the store
     * reports a change from another thread.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            notifyDataSetChanged();
        }
    };

    public CheckInsCursorListAdapter(Context context, CheckInsCursor cursor) {
        changeCursor(cursor);
    }

    public void setCheckInsFragmentsLoader(CheckInsFragmentsLoader checkInsFragmentsLoader) {
        mCheckInsFragmentsLoader = checkInsFragmentsLoader;
    }

    /** Shows the new cursor and closes the old one. */
    public void changeCursor(CheckInsCursor cursor) {
        CheckInsCursor old = mCursor;
        // Passing the current cursor again does nothing, so it is neither closed nor registered
        // twice.
        if (old == cursor) {
            return;
        }
        if (old != null) {
            old.unregisterContentObserver(mContentObserver);
            old.close();
        }
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mContentObserver);
            notifyDataSetChanged();
        } else {
            // A null cursor leaves the adapter empty; getCount and getItem then return 0 and null,
            // as they also do for a closed cursor.
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getCount() : 0;
    }

    @Override
    public ICheckIn getItem(int position) {
        return mCursor != null && !mCursor.isClosed() ? mCursor.getObjectAtPosition(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
