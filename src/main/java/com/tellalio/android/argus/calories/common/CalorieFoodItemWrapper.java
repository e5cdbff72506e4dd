/*
 * Binds one food to a list row's name, details and calorie views and reports checkbox changes the
 * user makes. The details text is the brand and a comma when present, then the unit of the food's
 * serving or of its first serving size, falling back to the default calorie unit. Calories come
 * from the nutrition summation when the food has nutrition values, otherwise from its flat
 * calories times its number of servings.
 */
package com.tellalio.android.argus.calories.common;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Row holder of {@code cell_child_recent_list}: food name, "brand, unit", calories and (multiselect) a checkbox.
 */
public class CalorieFoodItemWrapper {

    public interface OnItemCheckChangedListener {
        void onItemCheckedChanged(CompoundButton compoundButton, boolean isChecked, FoodSearchData item);
    }

    private final CheckBox mCheckBox;
    private final TextView mName;
    private final TextView mDetails;
    private final TextView mCalories;
    /**
     * Food last bound by populateFrom; the check listener reports this one, so a recycled row acts
     * on the food it currently shows.
     */
    private FoodSearchData mItem;
    private OnItemCheckChangedListener mListener;

    public CalorieFoodItemWrapper(View row, Context context, boolean multiselect) {
        mCheckBox = (CheckBox) row.findViewById(R.id.add_food_multiselect);
        mName = (TextView) row.findViewById(R.id.cell_recent_lunch_type);
        mDetails = (TextView) row.findViewById(R.id.cell_recent_lunch_details);
        mCalories = (TextView) row.findViewById(R.id.cell_recent_calories);
        mCheckBox.setVisibility(multiselect ? View.VISIBLE : View.GONE);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out setChecked calls made from code while binding, so only
                // touches reach the listener.
                if (mListener != null && mItem != null && buttonView.isPressed()) {
                    mListener.onItemCheckedChanged(buttonView, isChecked, mItem);
                }
            }
        });
    }

    public void setIItemCheckChangedListener(OnItemCheckChangedListener listener) {
        mListener = listener;
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void populateFrom(FoodSearchData item) {
        mItem = item;
        mName.setText(item.getName());
        StringBuilder details = new StringBuilder();
        if (item.getBrand() != null && item.getBrand().length() > 0) {
            details.append(item.getBrand()).append(", ");
        }
        // Prefers the chosen serving, else the first listed one; with neither the unit is null and
        // the default label is used.
        ServingSizeData serving = item.getServingSize() != null ? item.getServingSize()
                : item.getServingSizes() != null && !item.getServingSizes().isEmpty() ? item.getServingSizes().get(0) : null;
        String unit = serving != null ? serving.getUnit() : null;
        details.append(unit != null && unit.length() > 0 ? unit : CaloriesManager.CALORIES_UNIT);
        mDetails.setText(details);

        Double calories = null;
        if (item.getNutrition() != null && !item.getNutrition().isEmpty()) {
            calories = CaloriesManager.getNutritionSummation(new ArrayList<>(Collections.singletonList(item))).get(CaloriesManager.CALORIES);
        } else if (item.getCalories() != null) {
            // Example: 80 kcal with 2.5 servings gives 200; a missing count uses the default
            // number of servings.
            calories = item.getCalories() * (item.getNumberOfServings() != null ? item.getNumberOfServings() : CaloriesManager.NUMBER_OF_SERVINGS);
        }
        NumberFormat format = NumberFormat.getInstance();
        // Whole numbers in the device locale, e.g. 1234.6 shows as 1,235 in an English locale.
        format.setMaximumFractionDigits(0);
        mCalories.setText(calories != null ? format.format(calories) : "");
    }
}
