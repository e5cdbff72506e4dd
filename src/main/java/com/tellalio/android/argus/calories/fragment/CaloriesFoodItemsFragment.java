/*
 * Collects a food's name and an optional serving unit in two text boxes built in code, and on save
 * turns them into a FoodSearchData with one serving of the calorie defaults from CaloriesManager.
 * The host calls save when its save button is pressed, and onCreateView must have run first
 * because save reads both boxes. Saving pushes NutritionCaloriesFragment for the new food onto the
 * host, which must be a BaseFragmentActivity for the cast to hold. The save button and progress
 * bar passed in are left untouched here.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;

/**
 * First step of a new own food: name and serving; saving moves on to its nutrition values.
 */
public class CaloriesFoodItemsFragment extends Fragment implements OnSaveListener {

    private EditText mName;
    private EditText mUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.calories_padding);
        layout.setPadding(padding, padding, padding, padding);
        mName = new EditText(getActivity());
        mName.setHint(R.string.food_item);
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mUnit = new EditText(getActivity());
        // The hint shows the default unit that save falls back to when this box is left blank.
        mUnit.setHint(CaloriesManager.CALORIES_UNIT);
        layout.addView(mName);
        layout.addView(mUnit);
        return layout;
    }

    @Override
    public void save(TextView saveButton, ProgressBar progress) {
        // A blank or whitespace-only name stops the save with an error on the name box, and
        // nothing is pushed.
        if (mName.getText().toString().trim().isEmpty()) {
            mName.setError(getString(R.string.food_item));
            return;
        }
        FoodSearchData food = new FoodSearchData();
        food.setName(mName.getText().toString().trim());
        ServingSizeData serving = new ServingSizeData();
        String unit = mUnit.getText().toString().trim();
        // A blank unit such as "  " trims to empty and becomes CALORIES_UNIT; any other text is
        // kept trimmed.
        serving.setUnit(unit.isEmpty() ? CaloriesManager.CALORIES_UNIT : unit);
        serving.setServingWeight(CaloriesManager.CALORIES_WEIGHT);
        food.setServingSize(serving);
        food.setNumberOfServings(CaloriesManager.NUMBER_OF_SERVINGS);
        ((BaseFragmentActivity) getActivity()).push(NutritionCaloriesFragment.newInstance(food), true);
    }
}
