/*
 * Sets the workout plan layout and pushes the recommendation fragment as the first screen.
 */
package com.tellalio.android.argus.workoutplan;

import android.os.Bundle;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;

/**
 * Hosts the program recommendation cards, purchase and program choice.
 */
public class PlanRecommendationActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_plan);
        // The fragment is pushed only on a fresh start. On recreation the saved state is relied on
        // instead, so the fragment is not pushed a second time.
        if (savedInstanceState == null) {
            push(new PlanRecommendationFragment());
        }
    }
}
