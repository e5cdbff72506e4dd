package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main figures of a GPS activity: distance, time and pace or speed.
 */
public class HeaderStatsFragment extends StatsFragment {

    public static final String TAG = "HeaderStatsFragment";

    private static ArrayList<StatElement> getElements() {
        return new ArrayList<>(Arrays.asList(
                new StatElement("distance", "distance", R.string.details_stat_distance),
                new StatElement("activeDuration", "duration", R.string.details_stat_duration),
                new StatElement("duration", "duration", R.string.details_stat_duration),
                new StatElement("averageSpeed", "pace", R.string.details_stat_pace),
                new StatElement("averageSpeed", "speed", R.string.details_stat_speed)));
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
        bundle.putInt(BACKGROUND_COLOR, DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition()));
    }

    @Override
    public boolean shouldShowFragment() {
        return getActivityDefinition() != null && isEnable(getCheckIns(), getElements(), getActivityDefinition());
    }
}
