/*
 * Builds a search record once through its public constructor and hands it to Jackson for sending.
 * It has no getters, so the three annotated fields are the only way its data leaves the object,
 * either as JSON or through the JsonParcels parcel path.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A food search as reported to the server: the term, the food ids found and the one picked.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CaloriesSearchLog extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<CaloriesSearchLog> CREATOR = JsonParcels.creator(CaloriesSearchLog.class);

    @JsonProperty(PROPERTY_SEARCH_TERM)
    private String mSearchTerm;
    @JsonProperty(PROPERTY_RESULT_FOODS)
    private List<String> mResultFoods;
    @JsonProperty(PROPERTY_SELECTED_FOOD_ID)
    private String mSelectedFoodId;

    /**
     * No-argument constructor used to rebuild an instance from JSON; it is private so that app
     * code must supply all three values.
     */
    private CaloriesSearchLog() {
    }

    /**
     * The result list is kept by reference, so later changes the caller makes to it show up in
     * this record.
     */
    public CaloriesSearchLog(String searchTerm, List<String> resultFoods, String selectedFoodId) {
        mSearchTerm = searchTerm;
        mResultFoods = resultFoods;
        mSelectedFoodId = selectedFoodId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
