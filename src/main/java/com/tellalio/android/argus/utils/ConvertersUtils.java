/*
 * Picks a UnitsConverter for a units type; each getter returns a new FactorConverter that
 * multiplies SI values by a fixed factor for display and divides by it to go back.
 */
package com.tellalio.android.argus.utils;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

/**
 * Converters between the SI units the profile stores (kg, m, minutes) and the units shown for a
 * units type: metric keeps SI, imperial shows pounds and feet. Sleep times are minutes in both.
 */
public final class ConvertersUtils {

    private ConvertersUtils() {
    }

    public static UnitsConverter getWeightConverter(UnitsType unitsType) {
        // Only IMPERIAL selects pounds; null and any other type fall back to kilograms. The factor
        // is pounds per kilogram, so 70 kg displays as 70 / KILOGRAMS_PER_POUND lb.
        return UnitsType.IMPERIAL == unitsType
                ? new FactorConverter(1 / UnitsConversionUtils.KILOGRAMS_PER_POUND, "lb")
                : new FactorConverter(1, "kg");
    }

    public static UnitsConverter getHeightConverter(UnitsType unitsType) {
        return getLengthConverter(unitsType);
    }

    public static UnitsConverter getLengthConverter(UnitsType unitsType) {
        return UnitsType.IMPERIAL == unitsType
                ? new FactorConverter(1 / UnitsConversionUtils.METRES_PER_FOOT, "ft")
                : new FactorConverter(1, "m");
    }

    /**
     * The units type is not consulted here.
     */
    public static UnitsConverter getSleepTimeConverter(UnitsType unitsType) {
        return new FactorConverter(1, "min");
    }

    private static class FactorConverter implements UnitsConverter {
        private final double mFactor;
        private final CharSequence mAbbreviation;

        FactorConverter(double factor, CharSequence abbreviation) {
            mFactor = factor;
            mAbbreviation = abbreviation;
        }

        @Override
        public double convertFromSIUnits(double valueInSIUnits) {
            return valueInSIUnits * mFactor;
        }

        @Override
        public double convertToSIUnits(double valueInConvertedUnits) {
            // This is the inverse of convertFromSIUnits: a factor of 1 returns the value
            // unchanged, and the factors built in this class are never zero.
            return valueInConvertedUnits / mFactor;
        }

        @Override
        public CharSequence unitAbbreviation() {
            return mAbbreviation;
        }
    }
}
