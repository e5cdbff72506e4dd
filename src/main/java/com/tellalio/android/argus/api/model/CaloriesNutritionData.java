/*
 * Holds one nutrient entry of the nutrition form. Jackson reads it through its single annotated
 * field, and it is parcelled through JsonParcels, whose creator rebuilds it on the receiving side.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One nutrient of the nutrition form, named by its key (e.g. "calories", "fat").
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CaloriesNutritionData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<CaloriesNutritionData> CREATOR = JsonParcels.creator(CaloriesNutritionData.class);

    /**
     * Null when the entry has no key property; there is no setter, so only Jackson or the parcel
     * creator fills it.
     */
    @JsonProperty(PROPERTY_KEY)
    private String mKey;

    public String getKey() {
        return mKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
