/*
 * Models one food entry as it moves between search results, food screens and the meal log. Jackson
 * maps only the annotated fields, so the getters and setters are plain accessors, and parcelling
 * goes through JsonParcels. A food screen's result is applied with updateFoodItemFromIntent, after
 * which the serving size and the count describe how much was eaten. The meal, the remote id and
 * the deleted flag are filled in by callers through the setters.
 */
package com.tellalio.android.argus.api.model;

import android.content.Intent;
import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

/**
 * A food, recipe or quick entry: its identity, serving sizes and nutrition per gram, and, once
 * logged, the meal, the number of servings and the client-side remote id.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class FoodSearchData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<FoodSearchData> CREATOR = JsonParcels.creator(FoodSearchData.class);

    @JsonProperty(PROPERTY_ID)
    private String mId;
    @JsonProperty(PROPERTY_PARENTID)
    private String mParentId;
    @JsonProperty(PROPERTY_NAME)
    private String mName;
    @JsonProperty(PROPERTY_BRAND)
    private String mBrand;
    @JsonProperty(PROPERTY_TYPE)
    private String mType;
    /**
     * Typed as Object, so any JSON shape under this key is kept exactly as Jackson parses it.
     */
    @JsonProperty(PROPERTY_IMPORTANT)
    private Object mImportant;
    @JsonProperty(PROPERTY_CALORIES)
    private Double mCalories;
    @JsonProperty(PROPERTY_NUTRITION)
    private HashMap<String, Double> mNutrition;
    @JsonProperty(PROPERTY_SERVING_SIZE)
    private ServingSizeData mServingSize;
    @JsonProperty(PROPERTY_SERVING_SIZES)
    private List<ServingSizeData> mServingSizes;
    /**
     * Boxed fields such as this one stay null until the JSON or a setter supplies them, so callers
     * check before unboxing.
     */
    @JsonProperty(PROPERTY_NO_OF_SERVINGS)
    private Double mNumberOfServings;
    @JsonProperty(PROPERTY_MEAL)
    private String mMeal;
    @JsonProperty(PROPERTY_REMOTE_ID)
    private String mRemoteId;
    @JsonProperty(PROPERTY_DELETED)
    private Boolean mDeleted;
    /**
     * There is no getter; a barcode set here leaves the object only through the JSON or the
     * parcel.
     */
    @JsonProperty(PROPERTY_BARCODE)
    private String mBarCode;

    /**
     * Applies the serving picked on a food screen, passed as the extras "unit", "servingWeight"
     * and "numberOfServings".
     */
    public static void updateFoodItemFromIntent(FoodSearchData food, Intent intent) {
        // A new serving replaces the old one on every call, even when the extras are absent; in
        // that case the unit and the weight become null.
        ServingSizeData servingSize = new ServingSizeData();
        servingSize.setUnit(intent.getStringExtra("unit"));
        servingSize.setServingWeight(intent.getStringExtra("servingWeight"));
        food.setServingSize(servingSize);
        String numberOfServings = intent.getStringExtra("numberOfServings");
        // A missing count keeps the previous value. A present count must be numeric: "1.5" gives
        // 1.5 servings, while text such as "two" makes Double.parseDouble throw
        // NumberFormatException.
        if (numberOfServings != null) {
            food.setNumberOfServings(Double.parseDouble(numberOfServings));
        }
    }

    public String getId() {
        return mId;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getBrand() {
        return mBrand;
    }

    /** "food", "recipe" or "quick". */
    public String getType() {
        return mType;
    }

    public Object getImportant() {
        return mImportant;
    }

    /** Calories per gram, for foods without a nutrition map. */
    public Double getCalories() {
        return mCalories;
    }

    /** Nutrients per gram, keyed by nutrient name. */
    public HashMap<String, Double> getNutrition() {
        return mNutrition;
    }

    public void setNutrition(HashMap<String, Double> nutrition) {
        mNutrition = nutrition;
    }

    public ServingSizeData getServingSize() {
        return mServingSize;
    }

    public void setServingSize(ServingSizeData servingSize) {
        mServingSize = servingSize;
    }

    public List<ServingSizeData> getServingSizes() {
        return mServingSizes;
    }

    public Double getNumberOfServings() {
        return mNumberOfServings;
    }

    /**
     * After this call, getNumberOfServings never returns null.
     */
    public void setNumberOfServings(double numberOfServings) {
        mNumberOfServings = numberOfServings;
    }

    public String getMeal() {
        return mMeal;
    }

    public void setMeal(String meal) {
        mMeal = meal;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    /**
     * Null when the JSON had no deleted key, which is distinct from false.
     */
    public Boolean getDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public void setBarCode(String barCode) {
        mBarCode = barCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
