/*
 * A Jackson model of a tagged place, a name plus a latitude/longitude map, that parcels itself as
 * its JSON text.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * The place a check-in is tagged with: name and location ({"latitude":…, "longitude":…}).
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Place extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<Place> CREATOR = JsonParcels.creator(Place.class);

    @JsonProperty(PROPERTY_NAME)
    private String mName;
    /**
     * Written and read only through this annotated field; no getter exposes it.
     */
    @JsonProperty(PROPERTY_LOCATION)
    private HashMap<String, Double> mLocation;

    /**
     * Kept for Jackson, which builds the object with it and then fills the annotated fields.
     */
    private Place() {
    }

    public Place(String name, HashMap<String, Double> location) {
        mName = name;
        mLocation = location;
    }

    public String getName() {
        return mName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
