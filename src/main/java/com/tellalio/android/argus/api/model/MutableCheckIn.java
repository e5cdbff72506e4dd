package com.tellalio.android.argus.api.model;

import java.util.Map;

/**
 * An edited copy of a check-in, made with {@link CheckIn#toMutable(ICheckIn)}.
 */
public class MutableCheckIn extends CheckIn {

    public static final Creator<MutableCheckIn> CREATOR = JsonParcels.creator(MutableCheckIn.class);

    MutableCheckIn() {
    }

    public MutableCheckIn(Map<String, Object> primaryValues, Map<String, Object> secondaryValues) {
        super(primaryValues, secondaryValues);
    }
}
