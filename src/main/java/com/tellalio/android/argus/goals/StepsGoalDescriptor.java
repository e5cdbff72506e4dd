/*
 * Describes the steps goal with nineteen presets, 2000 to 20000 by 1000; the seek bar numbers sit
 * at positions 0, 9 and 18, reading 2000, 11000 and 20000.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Steps goal: 2,000 to 20,000 steps a day in steps of 1,000.
 */
class StepsGoalDescriptor extends GoalDescriptor {

    StepsGoalDescriptor(Resources resources, UserProfile userProfile) {
        super("steps", range(2000, 20000, 1000));
    }

    @Override
    public String getFormattedValue(double value) {
        // The %,d grouping follows the default locale, e.g. 11000 prints as "11,000" in English.
        return String.format("%,d", Math.round(value));
    }

    @Override
    public String getSelectedText(Resources resources) {
        return resources.getString(R.string.goal_unit_steps);
    }
}
