package com.tellalio.android.argus.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a list of foods as one Serializable intent extra.
 */
public class DataWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<FoodSearchData> mList;

    public DataWrapper(ArrayList<FoodSearchData> list) {
        mList = list;
    }

    public List<FoodSearchData> getList() {
        return mList;
    }
}
