/*
 * Holds the parsed nutrition asset: the form's nutrients as a list in asset order, and a map of
 * measurement info. Jackson fills both from the annotated fields only, and the object is parcelled
 * through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Content of the asset nutritionalInfo.json: the nutrients of the form and how each is measured.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CaloriesNutritionModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<CaloriesNutritionModel> CREATOR = JsonParcels.creator(CaloriesNutritionModel.class);

    /**
     * Looking up a key the asset does not contain returns null, so callers must handle a nutrient
     * that has no unit or reference value.
     */
    @JsonProperty(PROPERTY_INFO)
    private Map<String, CaloriesInfoData> mInfo;
    @JsonProperty(PROPERTY_NUTRITION)
    private List<CaloriesNutritionData> mNutritions;

    public Map<String, CaloriesInfoData> getInfo() {
        return mInfo;
    }

    public List<CaloriesNutritionData> getNutritions() {
        return mNutritions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
