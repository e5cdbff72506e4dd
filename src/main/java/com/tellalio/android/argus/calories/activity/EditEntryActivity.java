/*
 * Lets the user pick a serving size and a number of servings for one food and shows the resulting
 * calories as they change. The food comes from the "data" JSON extra or, without it, from a detail
 * request on the "id" extra; show() then fills the spinner, selects the entry matching the food's
 * current serving and seeds the count. Each spinner change or edit writes the choice into mFood
 * through apply() before calories are recomputed, so mFood follows the screen whenever the count
 * is valid. Save serialises mFood and adds the serving fields as separate string extras.
 */
package com.tellalio.android.argus.calories.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.calories.common.CaloriesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the serving size and number of servings of a food or recipe ("data" JSON, else the food "id" is
 * loaded from v2/food/) and returns them as "data", "unit", "servingWeight" and "numberOfServings".
 */
public class EditEntryActivity extends AppCompatActivity {

    private final ObjectMapper mMapper = new ObjectMapper();
    private FoodSearchData mFood;
    /**
     * Spinner entries in spinner order: spinner position i is index i here, including an unmatched
     * current serving inserted at 0.
     */
    private List<ServingSizeData> mServings = new ArrayList<>();
    private TextView mName;
    private Spinner mServingSpinner;
    private EditText mNumberOfServings;
    private TextView mCalories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.calories_padding);
        layout.setPadding(padding, padding, padding, padding);
        mName = new TextView(this);
        mServingSpinner = new Spinner(this);
        mNumberOfServings = new EditText(this);
        // Decimal input so counts such as 0.5 can be typed; the text is still parsed and checked
        // in readNumberOfServings.
        mNumberOfServings.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mCalories = new TextView(this);
        Button save = new Button(this);
        save.setText(R.string.layout_save);
        layout.addView(mName);
        layout.addView(mServingSpinner);
        layout.addView(mNumberOfServings);
        layout.addView(mCalories);
        layout.addView(save);
        setContentView(layout);

        // Listeners are attached before a food is loaded; until show() sets mFood, updateCalories
        // only clears the calorie text.
        mNumberOfServings.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCalories();
            }
        });
        mServingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCalories();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        String data = getIntent().getStringExtra("data");
        if (data != null) {
            try {
                show(mMapper.readValue(data, FoodSearchData.class));
            } catch (IOException e) {
                // Unreadable JSON closes the screen without a result.
                finish();
            }
        } else {
            API.getInstance().asyncCallRequest(new CaloriesFoodDetailRequest("v2/food/" + getIntent().getStringExtra("id")),
                    new API.OnAPIAsyncResponse<FoodSearchData>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<FoodSearchData> request, FoodSearchData food) {
                            // A response that arrives after the screen started closing is not
                            // shown.
                            if (!isFinishing()) {
                                show(food);
                            }
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<FoodSearchData> request, APIException error) {
                            Toast.makeText(EditEntryActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
        }
    }

    private void show(FoodSearchData food) {
        mFood = food;
        mName.setText(food.getName());
        // Copies the list so inserting the current serving below leaves the food's own list
        // unchanged.
        mServings = food.getServingSizes() != null && !food.getServingSizes().isEmpty() ? new ArrayList<>(food.getServingSizes())
                : new ArrayList<ServingSizeData>();
        int selected = 0;
        ServingSizeData current = food.getServingSize();
        if (current != null) {
            // With a current serving, the list is searched for an entry whose unit and weight
            // equal it when compared as strings. Example: current (cup, 240) against [(g, 100),
            // (cup, 240)] selects index 1; current (slice, 30) with no match is inserted at 0 and
            // selected.
            selected = -1;
            for (int i = 0; i < mServings.size() && selected < 0; i++) {
                ServingSizeData serving = mServings.get(i);
                if (String.valueOf(serving.getUnit()).equals(current.getUnit())
                        && String.valueOf(serving.getServingWeight()).equals(current.getServingWeight())) {
                    selected = i;
                }
            }
            if (selected < 0) {
                mServings.add(0, current);
                selected = 0;
            }
        }
        List<String> units = new ArrayList<>();
        for (ServingSizeData serving : mServings) {
            // Blank or null units are shown as the default calorie unit label.
            units.add(serving.getUnit() != null && serving.getUnit().length() > 0 ? serving.getUnit() : CaloriesManager.CALORIES_UNIT);
        }
        mServingSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, units));
        // With no servings the spinner is hidden, and apply() then leaves the food's serving
        // untouched.
        mServingSpinner.setVisibility(mServings.isEmpty() ? View.GONE : View.VISIBLE);
        if (!mServings.isEmpty()) {
            mServingSpinner.setSelection(selected);
        }
        Double servings = food.getNumberOfServings();
        // A food without a count starts at the default number of servings.
        mNumberOfServings.setText(String.valueOf(servings != null ? servings : CaloriesManager.NUMBER_OF_SERVINGS));
        updateCalories();
    }

    /**
     * Null for text that is not a number or not above zero, e.g. "", "abc", "0" or "-1"; callers
     * then neither compute calories nor save.
     */
    private Double readNumberOfServings() {
        try {
            double value = Double.parseDouble(mNumberOfServings.getText().toString());
            return value > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void apply(Double numberOfServings) {
        if (!mServings.isEmpty()) {
            // getSelectedItemPosition can be -1 when nothing is selected; max clamps it to the
            // first entry.
            mFood.setServingSize(mServings.get(Math.max(0, mServingSpinner.getSelectedItemPosition())));
        }
        mFood.setNumberOfServings(numberOfServings);
    }

    private void updateCalories() {
        Double numberOfServings = readNumberOfServings();
        if (mFood == null || numberOfServings == null) {
            mCalories.setText("");
            return;
        }
        apply(numberOfServings);
        // With nutrition values, calories come from the nutrition summation over a one-element
        // list holding this food; without them, the flat calories are multiplied by the count,
        // e.g. 120 kcal × 1.5 = 180. If neither exists the label is left empty.
        Double calories = mFood.getNutrition() != null && !mFood.getNutrition().isEmpty()
                ? CaloriesManager.getNutritionSummation(new ArrayList<>(Collections.singletonList(mFood))).get(CaloriesManager.CALORIES)
                : mFood.getCalories() != null ? mFood.getCalories() * numberOfServings : null;
        // Rounded to whole kilocalories, e.g. 179.6 shows as 180.
        mCalories.setText(calories != null ? Math.round(calories) + " " + getString(R.string.calories_kcal) : "");
    }

    private void save() {
        Double numberOfServings = readNumberOfServings();
        if (mFood == null || numberOfServings == null) {
            // With no loaded food or an invalid count the screen stays open.
            return;
        }
        apply(numberOfServings);
        Intent result = new Intent();
        try {
            // If serialising fails the screen stays open without a result.
            result.putExtra("data", mMapper.writeValueAsString(mFood));
        } catch (JsonProcessingException e) {
            return;
        }
        ServingSizeData serving = mFood.getServingSize();
        // Without a serving, the default unit and weight are sent, so the caller's "unit" check
        // still finds a value.
        result.putExtra("unit", serving != null ? serving.getUnit() : CaloriesManager.CALORIES_UNIT);
        result.putExtra("servingWeight", serving != null && serving.getServingWeight() != null ? serving.getServingWeight()
                : String.valueOf(CaloriesManager.SERVING_WEIGHT));
        result.putExtra("numberOfServings", String.valueOf(numberOfServings));
        setResult(RESULT_OK, result);
        finish();
    }
}
