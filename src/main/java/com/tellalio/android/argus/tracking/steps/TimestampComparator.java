/*
 * Orders timestamps oldest first, the same as their natural order.
 */
package com.tellalio.android.argus.tracking.steps;

import java.util.Comparator;

/**
 * Orders timestamps oldest first.
 */
public class TimestampComparator implements Comparator<Long> {
    @Override
    public int compare(Long first, Long second) {
        return first.compareTo(second);
    }
}
