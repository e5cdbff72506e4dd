/*
 * Sums the calories of each meal in CaloriesManager.MEAL_ORDER and shows the total as text and the
 * share of the budget on the circle, with one segment end per meal.
 */
package com.tellalio.android.argus.calories.fragment;

import android.widget.TextView;

import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.view.CircleProgressSegmentedWithLegend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the day's consumed calories against the budget: total, progress and one segment per meal end.
 */
class ConsumedCaloriesMealChartPresenter {

    void present(CircleProgressSegmentedWithLegend circle, TextView txtConsumed, Integer budget,
                 Map<String, CaloriesCheckInDataModel> groupedMeal) {
        int consumed = 0;
        List<Integer> angles = new ArrayList<>();
        for (String meal : CaloriesManager.MEAL_ORDER) {
            CaloriesCheckInDataModel model = groupedMeal != null ? groupedMeal.get(meal) : null;
            Integer calories = model != null ? model.getTotalCal() : null;
            // Meals that are missing, or that have null or zero calories, add nothing to the total
            // and no segment.
            if (calories == null || calories == 0) {
                continue;
            }
            consumed += calories;
            if (budget != null && budget > 0) {
                // Each angle is the running total as a share of the budget, so each segment ends
                // where its meal ends: with a budget of 2000 and meals of 500 then 700, the angles
                // are 90 and 216, capped at 360.
                angles.add(Math.min(360, Math.round(360f * consumed / budget)));
            }
        }
        txtConsumed.setText(String.valueOf(consumed));
        circle.setSegments(angles.toArray(new Integer[angles.size()]));
        // Without a positive budget, no segments are added and progress is 0, but the consumed
        // total is still shown.
        circle.setProgress(budget != null && budget > 0 ? Math.min(100f, 100f * consumed / budget) : 0);
    }
}
