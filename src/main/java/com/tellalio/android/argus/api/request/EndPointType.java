package com.tellalio.android.argus.api.request;

/**
 * Kinds of objects that carry comments and likes, with the path of their collection.
 */
public enum EndPointType {
    CHECK_IN("v2/checkins");

    private final String mEndPointPath;

    EndPointType(String endPointPath) {
        mEndPointPath = endPointPath;
    }

    public String getEndPointPath() {
        return mEndPointPath;
    }
}
