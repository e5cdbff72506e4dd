package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Unit system the user displays values in; values are stored in SI units.
 */
public enum UnitsType {
    METRIC, IMPERIAL;

    public static final UnitsType DEFAULT = METRIC;

    @JsonValue
    public String getStringValue() {
        return name().toLowerCase(Locale.US);
    }
}
