/*
 * A Jackson-mapped holder of one alert string, parcelled through JsonParcels like the other model
 * objects. Getter and setter detection is off, so only the annotated field is mapped.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "aps" part of a push message: the text to show.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Aps extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<Aps> CREATOR = JsonParcels.creator(Aps.class);

    /**
     * Stays null when the message carries no alert.
     */
    @JsonProperty(PROPERTY_ALERT)
    private String mAlert;

    public String getAlert() {
        return mAlert;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
