/*
 * Describes the sleep goal with eleven presets, 18000 to 36000 seconds in 1800-second steps, shown
 * as hours and minutes.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Sleep goal: 5 to 10 hours a night in half hours (values in seconds).
 */
class SleepGoalDescriptor extends GoalDescriptor {

    SleepGoalDescriptor(Resources resources, UserProfile userProfile) {
        super("sleepreport", range(5 * 3600, 10 * 3600, 1800));
    }

    @Override
    public String getFormattedValue(double value) {
        // Rounds to whole minutes first, e.g. 27000 seconds is 450 minutes, formatted as "7:30".
        long minutes = Math.round(value / 60);
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public String getSelectedText(Resources resources) {
        return resources.getString(R.string.goal_unit_hours);
    }
}
