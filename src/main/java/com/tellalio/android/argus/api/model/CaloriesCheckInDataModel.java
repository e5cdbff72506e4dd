package com.tellalio.android.argus.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The foods logged for one meal of a day and their calorie total.
 */
public class CaloriesCheckInDataModel {

    private ArrayList<FoodSearchData> mData;
    private Integer mTotalCal;

    public List<FoodSearchData> getData() {
        return mData;
    }

    public void setData(ArrayList<FoodSearchData> data) {
        mData = data;
    }

    public Integer getTotalCal() {
        return mTotalCal;
    }

    public void setTotalCal(int totalCal) {
        mTotalCal = totalCal;
    }
}
