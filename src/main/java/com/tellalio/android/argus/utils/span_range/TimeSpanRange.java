package com.tellalio.android.argus.utils.span_range;

/**
 * A time span in epoch milliseconds; both ends are inclusive and either may be open (null).
 */
public class TimeSpanRange {

    private final Long mFromTimestamp;
    private final Long mToTimestamp;

    public TimeSpanRange(Long fromTimestamp, Long toTimestamp) {
        mFromTimestamp = fromTimestamp;
        mToTimestamp = toTimestamp;
    }

    public Long getFromTimestamp() {
        return mFromTimestamp;
    }

    public Long getToTimestamp() {
        return mToTimestamp;
    }
}
