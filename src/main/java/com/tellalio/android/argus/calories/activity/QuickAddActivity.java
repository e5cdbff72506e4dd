/*
 * Edits the name and calorie value of a food passed as JSON in "data" and returns the edited food
 * as JSON in the same extra. The calorie value lives in the food's nutrition map under the
 * calories key; it is shown rounded and written back on save, with the map's other values kept.
 */
package com.tellalio.android.argus.calories.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.calories.common.CaloriesManager;

import java.io.IOException;
import java.util.HashMap;

/**
 * Edits the name and calories of a quick diary entry ("data" JSON) and returns it as "data".
 */
public class QuickAddActivity extends AppCompatActivity {

    private final ObjectMapper mMapper = new ObjectMapper();
    private FoodSearchData mFood;
    private EditText mName;
    private EditText mCalories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mFood = mMapper.readValue(getIntent().getStringExtra("data"), FoodSearchData.class);
        } catch (IOException | NullPointerException e) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.calories_padding);
        layout.setPadding(padding, padding, padding, padding);
        mName = new EditText(this);
        mName.setText(mFood.getName());
        mCalories = new EditText(this);
        mCalories.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mCalories.setHint(R.string.calories_kcal);
        Double calories = mFood.getNutrition() != null ? mFood.getNutrition().get(CaloriesManager.CALORIES) : null;
        if (calories != null) {
            // Shown as a whole number, e.g. 249.7 as 250; with no value the field stays empty and
            // shows its hint.
            mCalories.setText(String.valueOf(Math.round(calories)));
        }
        Button save = new Button(this);
        save.setText(R.string.layout_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(mName);
        layout.addView(mCalories);
        layout.addView(save);
        setContentView(layout);
    }

    private void save() {
        double calories;
        try {
            // Empty or non-numeric text puts an error on the field and keeps the screen open.
            calories = Double.parseDouble(mCalories.getText().toString());
        } catch (NumberFormatException e) {
            mCalories.setError(getString(R.string.calories_kcal));
            return;
        }
        // Copies the map so the food's earlier map is not changed in place, then overwrites only
        // the calories entry.
        HashMap<String, Double> nutrition = mFood.getNutrition() != null ? new HashMap<>(mFood.getNutrition()) : new HashMap<String, Double>();
        nutrition.put(CaloriesManager.CALORIES, calories);
        mFood.setNutrition(nutrition);
        mFood.setName(mName.getText().toString());
        try {
            setResult(RESULT_OK, new Intent().putExtra("data", mMapper.writeValueAsString(mFood)));
        } catch (IOException e) {
            return;
        }
        finish();
    }
}
