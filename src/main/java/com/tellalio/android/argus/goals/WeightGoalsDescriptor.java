/*
 * Describes the weight goal: no preset values, so the seek bar stays empty, and values kept in
 * kilograms are shown converted to the profile's weight unit with one decimal.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

/**
 * Target weight, picked with a number picker; shown in the profile's units (stored in kg).
 */
class WeightGoalsDescriptor extends GoalDescriptor {

    private final UnitsConverter mConverter;

    WeightGoalsDescriptor(Resources resources, UserProfile userProfile) {
        super("weight", new double[0]);
        // The converter is chosen once, when the descriptor is built, so a later change of the
        // profile's units needs a new descriptor.
        mConverter = ConvertersUtils.getWeightConverter(userProfile.getUnitsOrDefault());
    }

    @Override
    public String getFormattedValue(double value) {
        return String.format("%.1f", mConverter.convertFromSIUnits(value));
    }

    @Override
    public String getSelectedText(Resources resources) {
        return mConverter.unitAbbreviation().toString();
    }
}
