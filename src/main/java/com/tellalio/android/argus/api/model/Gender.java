package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Gender of the user; sent in lower case ("male", "female", ...).
 */
public enum Gender {
    UNKNOWN, OTHER, MALE, FEMALE;

    @JsonValue
    public String getStringValue() {
        return name().toLowerCase(Locale.US);
    }
}
