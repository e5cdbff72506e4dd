package com.tellalio.android.argus.api.model;

/**
 * Visibility of a check-in, as the integer "privacy" value of the check-in JSON.
 */
public enum Privacy {
    PUBLIC(1),
    PRIVATE(4);

    private final int mIntValue;

    Privacy(int intValue) {
        mIntValue = intValue;
    }

    public int getIntValue() {
        return mIntValue;
    }
}
