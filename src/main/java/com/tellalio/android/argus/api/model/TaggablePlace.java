/*
 * Jackson model of a place offered for tagging, a name and a latitude/longitude map, filled only
 * through its annotated fields and parcelled as JSON text.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * A place the user can tag a check-in with, as offered by the place picker.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TaggablePlace extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<TaggablePlace> CREATOR = JsonParcels.creator(TaggablePlace.class);

    @JsonProperty(PROPERTY_NAME)
    private String mName;
    /**
     * A HashMap field gives Jackson a concrete type to build; getLocation returns this same map,
     * not a copy, so changes through it alter the object.
     */
    @JsonProperty(PROPERTY_LOCATION)
    private HashMap<String, Double> mLocation;

    public String getName() {
        return mName;
    }

    /** {"latitude":…, "longitude":…} */
    public HashMap<String, Double> getLocation() {
        return mLocation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
