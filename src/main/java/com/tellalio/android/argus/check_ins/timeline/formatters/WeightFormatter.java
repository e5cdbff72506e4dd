/*
 * Converts kilograms to pounds for imperial users, then prints either a rounded whole number or
 * exactly one decimal, as the precise flag says, followed by a space and the unit.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.utils.UnitsConversionUtils;

/**
 * Kilograms in the user's unit: whole numbers ("73 kg", "161 lb"), or one decimal when precise
 * ("72.5 kg", "159.8 lb").
 */
public class WeightFormatter extends UnitDependantNumberFormatter {

    private static final long serialVersionUID = 1L;

    private boolean mPreciseFormat;

    public void setPreciseFormat(boolean preciseFormat) {
        mPreciseFormat = preciseFormat;
    }

    public CharSequence getUnit() {
        return isImperial() ? "lb" : "kg";
    }

    @Override
    protected CharSequence formatValue(double value) {
        double weight = isImperial() ? UnitsConversionUtils.kilogramsToPounds(value) : value;
        // Math.round rounds halves up, so 72.5 kg shows as "73 kg" unless precise.
        String number = mPreciseFormat ? formatFixed(weight, 1) : String.valueOf(Math.round(weight));
        return number + " " + getUnit();
    }
}
