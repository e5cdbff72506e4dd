package com.tellalio.android.argus.api.model;

import java.util.ArrayList;

/**
 * One page of check-ins from the server and whether older ones remain.
 */
public class CheckIns {

    private final ArrayList<ICheckIn> mCheckIns;
    private final boolean mHasMore;

    public CheckIns(ArrayList<ICheckIn> checkIns, boolean hasMore) {
        mCheckIns = checkIns;
        mHasMore = hasMore;
    }

    public ArrayList<ICheckIn> getCheckIns() {
        return mCheckIns;
    }

    public boolean hasMore() {
        return mHasMore;
    }
}
