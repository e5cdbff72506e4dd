package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * SleepTime alarm snooze mode: automatic (shrinking) or manual (fixed duration).
 */
public enum SnoozeType {
    AUTOMATIC, MANUAL;

    @JsonValue
    public String getStringValue() {
        return name().toLowerCase(Locale.US);
    }
}
