/*
 * Describes the consumed-calories goal; with an empty preset array, getDotsPositions, getNumbers
 * and getCaptions all return empty lists, so the seek bar shows nothing.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Daily calorie budget, set through the calorie setup wizard.
 */
class ConsumedCaloriesGoalsDescriptor extends GoalDescriptor {

    ConsumedCaloriesGoalsDescriptor(Resources resources, UserProfile userProfile) {
        super("consumedcalories", new double[0]);
    }

    @Override
    public String getFormattedValue(double value) {
        // Math.round rounds half up to a whole number, e.g. 1849.5 becomes "1850".
        return String.valueOf(Math.round(value));
    }

    @Override
    public String getSelectedText(Resources resources) {
        return resources.getString(R.string.calories_kcal);
    }
}
