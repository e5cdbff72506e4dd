/*
 * Describes the water goal with sixteen presets, 1.0 through 16.0, so the seek bar numbers sit at
 * positions 0, 7 and 15 and read "1", "8" and "16".
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Water goal: 1 to 16 glasses a day.
 */
class DrinkGoalDescriptor extends GoalDescriptor {

    DrinkGoalDescriptor(Resources resources, UserProfile userProfile) {
        super("drink", range(1, 16, 1));
    }

    @Override
    public String getFormattedValue(double value) {
        return String.valueOf(Math.round(value));
    }

    @Override
    public String getSelectedText(Resources resources) {
        return resources.getString(R.string.goal_unit_glasses);
    }
}
