package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Body type of the user, used for calorie estimates.
 */
public enum BodyType {
    UNKNOWN, REGULAR, ATHLETIC;

    @JsonValue
    public String getStringValue() {
        return name().toLowerCase(Locale.US);
    }
}
