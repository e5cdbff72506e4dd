package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The secondary figures of an activity: calories, heart rate, top speed, steps.
 */
public class CheckInDetailsStatsFragment extends StatsFragment {

    public static final String TAG = "CheckInDetailsStatsFragment";

    private static ArrayList<StatElement> getElements() {
        return new ArrayList<>(Arrays.asList(
                new StatElement("calories", "kcal", R.string.details_stat_calories),
                new StatElement("averageHeartrate", "bpm", R.string.details_stat_average_heart_rate),
                new StatElement("maxSpeed", "maxSpeed", R.string.details_stat_max_speed),
                new StatElement("steps", "steps", R.string.details_stat_steps)));
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(bundle, detailDescriptor);
        bundle.putParcelableArrayList(ELEMENTS, getElements());
        bundle.putString(TYPE_KEY, TYPE_VERTICAL);
        bundle.putInt(BACKGROUND_COLOR, DetailsBackgroundColorResolver.getChartBackgroundColor(getActivityDefinition()));
    }

    @Override
    public boolean shouldShowFragment() {
        return getActivityDefinition() != null && isEnable(getCheckIns(), getElements(), getActivityDefinition());
    }
}
