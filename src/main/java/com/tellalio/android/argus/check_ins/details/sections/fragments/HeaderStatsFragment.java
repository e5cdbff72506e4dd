/*
 * Declares the fixed set of headline statistics for a GPS check-in, laid out horizontally and
 * coloured like the activity's toolbar. The superclass FixedStatsFragment consumes the element
 * array and the colour.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;

/**
 * The main figures of a GPS activity: distance, time and pace or speed.
 */
public class HeaderStatsFragment extends FixedStatsFragment {

    public static final String TAG = "HeaderStatsFragment";

    public HeaderStatsFragment() {
        super(TAG, TYPE_HORIZONTAL);
    }

    @Override
    StatElement[] getElementArray() {
        // Elements are listed in display order. Two of them read different properties under the
        // same "duration" unit, and "averageSpeed" is listed twice, once formatted as pace and
        // once as speed.
        return new StatElement[]{
                new StatElement("distance", "distance", R.string.details_stat_distance),
                new StatElement("activeDuration", "duration", R.string.details_stat_duration),
                new StatElement("duration", "duration", R.string.details_stat_duration),
                new StatElement("averageSpeed", "pace", R.string.details_stat_pace),
                new StatElement("averageSpeed", "speed", R.string.details_stat_speed)};
    }

    @Override
    int getColor(ActivityDefinition activity) {
        // The colour is taken from the toolbar colour resolver, so the strip matches the
        // activity's toolbar.
        return DetailsBackgroundColorResolver.getToolbarColor(activity);
    }
}
