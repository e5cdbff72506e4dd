/*
 * Location provider choice, written to JSON as its name lowercased in the US locale, e.g.
 * "native".
 */
package com.tellalio.android.argus.api.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Location provider the GPS tracker uses.
 */
public enum LocationClientType {
    NATIVE, GOOGLE;

    @JsonValue
    public String getStringValue() {
        return name().toLowerCase(Locale.US);
    }
}
