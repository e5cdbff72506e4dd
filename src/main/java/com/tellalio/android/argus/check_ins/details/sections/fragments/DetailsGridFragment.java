/*
 * Supplies a horizontal stats section with five elements and the activity's plain background
 * colour; FixedStatsFragment stores them into the arguments and decides visibility from them.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;

/**
 * Grid of the daily totals of a day check-in (steps, distance, active time, calories).
 */
public class DetailsGridFragment extends FixedStatsFragment {

    public static final String TAG = "DetailsGridFragment";

    public DetailsGridFragment() {
        super(TAG, TYPE_HORIZONTAL);
    }

    @Override
    StatElement[] getElementArray() {
        // The array order is the order in which the elements are stored in the arguments.
        return new StatElement[]{
                new StatElement("steps", "steps", R.string.details_stat_steps),
                new StatElement("distance", "distance", R.string.details_stat_distance),
                new StatElement("activeDuration", "duration", R.string.details_stat_active_time),
                new StatElement("activeCalories", "kcal", R.string.details_stat_active_calories),
                new StatElement("calories", "kcal", R.string.details_stat_calories)};
    }

    @Override
    int getColor(ActivityDefinition activity) {
        return DetailsBackgroundColorResolver.getBackgroundColor(activity);
    }
}
