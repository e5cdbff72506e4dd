package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid of the daily totals of a day check-in (steps, distance, active time, calories).
 */
public class DetailsGridFragment extends StatsFragment {

    public static final String TAG = "DetailsGridFragment";

    private static ArrayList<StatElement> getElements() {
        return new ArrayList<>(Arrays.asList(
                new StatElement("steps", "steps", R.string.details_stat_steps),
                new StatElement("distance", "distance", R.string.details_stat_distance),
                new StatElement("activeDuration", "duration", R.string.details_stat_active_time),
                new StatElement("activeCalories", "kcal", R.string.details_stat_active_calories),
                new StatElement("calories", "kcal", R.string.details_stat_calories)));
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putParcelableArrayList(ELEMENTS, getElements());
        bundle.putString(TYPE_KEY, TYPE_HORIZONTAL);
        bundle.putInt(BACKGROUND_COLOR, DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition()));
    }

    @Override
    public boolean shouldShowFragment() {
        return getActivityDefinition() != null && isEnable(getCheckIns(), getElements(), getActivityDefinition());
    }
}
