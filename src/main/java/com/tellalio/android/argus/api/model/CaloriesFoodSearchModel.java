/*
 * Maps a food-list JSON response onto two lists so it can travel between components as a
 * Parcelable. With getter and setter detection off, Jackson reads and writes only the annotated
 * fields, and both writing and rebuilding the parcel go through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A list of foods: recipes under "data", food search hits under "results".
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CaloriesFoodSearchModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<CaloriesFoodSearchModel> CREATOR = JsonParcels.creator(CaloriesFoodSearchModel.class);

    /**
     * Each list stays null when the response lacks its key, so callers check both before use.
     */
    @JsonProperty(PROPERTY_DATA)
    private List<FoodSearchData> mData;
    @JsonProperty(PROPERTY_RESULTS)
    private List<FoodSearchData> mResult;

    public List<FoodSearchData> getData() {
        return mData;
    }

    public List<FoodSearchData> getResult() {
        return mResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
