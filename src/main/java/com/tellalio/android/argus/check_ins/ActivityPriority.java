/*
 * Holds one check-in type and subtype with its latest use time and use count, and orders these
 * entries for a most-relevant-first list.
 */
package com.tellalio.android.argus.check_ins;

import android.support.annotation.NonNull;

/**
 * How recently and how often the user checked in one type/subtype; sorts the latest used first,
 * then the most used.
 */
public class ActivityPriority implements Comparable<ActivityPriority> {

    private final String mType;
    private final String mSubtype;
    private final long mLatestTimestamp;
    private final int mCount;

    public ActivityPriority(String type, String subtype, long latestTimestamp, int count) {
        mType = type;
        mSubtype = subtype;
        mLatestTimestamp = latestTimestamp;
        mCount = count;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    @Override
    public int compareTo(@NonNull ActivityPriority other) {
        // The arguments are swapped so that a later timestamp sorts first. Ties then go to the
        // higher count, then to type and subtype in ascending text order, with a null compared as
        // the text "null".
        int result = Long.compare(other.mLatestTimestamp, mLatestTimestamp);
        if (result == 0) {
            result = Integer.compare(other.mCount, mCount);
        }
        if (result == 0) {
            result = String.valueOf(mType).compareTo(String.valueOf(other.mType));
        }
        return result != 0 ? result : String.valueOf(mSubtype).compareTo(String.valueOf(other.mSubtype));
    }
}
