/*
 * Configures a vertical stats section with four elements and the activity's chart background
 * colour; FixedStatsFragment writes these into the arguments in fillData.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;

/**
 * The secondary figures of an activity: calories, heart rate, top speed, steps.
 */
public class CheckInDetailsStatsFragment extends FixedStatsFragment {

    public static final String TAG = "CheckInDetailsStatsFragment";

    public CheckInDetailsStatsFragment() {
        super(TAG, TYPE_VERTICAL);
    }

    @Override
    StatElement[] getElementArray() {
        // Builds a new array on each call. FixedStatsFragment copies it into a list for the
        // arguments and for its visibility check, keeping this order.
        return new StatElement[]{
                new StatElement("calories", "kcal", R.string.details_stat_calories),
                new StatElement("averageHeartrate", "bpm", R.string.details_stat_average_heart_rate),
                new StatElement("maxSpeed", "maxSpeed", R.string.details_stat_max_speed),
                new StatElement("steps", "steps", R.string.details_stat_steps)};
    }

    @Override
    int getColor(ActivityDefinition activity) {
        // Uses the chart colour, whereas DetailsGridFragment uses the plain background colour.
        return DetailsBackgroundColorResolver.getChartBackgroundColor(activity);
    }
}
