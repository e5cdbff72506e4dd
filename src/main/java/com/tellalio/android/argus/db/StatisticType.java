package com.tellalio.android.argus.db;

/**
 * How a statistic reads its property.
 */
public enum StatisticType {
    /** The property's numeric value. */
    VALUE,
    /**
     * The property is a timestamp; its local time of day counts as an offset from the nearest
     * midnight (23:00 is -1 h, 01:00 is +1 h), so times around midnight aggregate correctly.
     */
    TIME_OF_DAY_MIDNIGHT_ROUNDED
}
