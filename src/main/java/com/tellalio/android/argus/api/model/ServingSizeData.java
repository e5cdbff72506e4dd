/*
 * Jackson model of one serving size, a unit text and a weight kept as text, with setters so
 * callers can change both before it is parcelled as JSON.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One serving size of a food: its unit (e.g. "cup") and its weight in grams (as text).
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ServingSizeData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ServingSizeData> CREATOR = JsonParcels.creator(ServingSizeData.class);

    @JsonProperty(PROPERTY_UNIT)
    private String mUnit;
    /**
     * A String, not a number, so callers parse it themselves; setServingWeight stores whatever
     * text it is given.
     */
    @JsonProperty(PROPERTY_SERVING_WEIGHT)
    private String mServingWeight;

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public String getServingWeight() {
        return mServingWeight;
    }

    public void setServingWeight(String servingWeight) {
        mServingWeight = servingWeight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
