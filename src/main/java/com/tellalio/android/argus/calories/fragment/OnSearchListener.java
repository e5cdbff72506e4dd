package com.tellalio.android.argus.calories.fragment;

import com.tellalio.android.argus.api.model.FoodSearchData;

/**
 * Tab of the add-food screen that follows its search box, meal and selection.
 */
public interface OnSearchListener {
    void onSearchTextChange(String text);

    void onSearchTextDone(String searchText);

    void onMealTypeChanged(String type);

    void onViewVisibility(boolean showHide);

    void onRemovedItem(FoodSearchData foodItem);

    void onRefreshPremiumStatus();
}
