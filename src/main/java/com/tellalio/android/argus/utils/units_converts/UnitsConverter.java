package com.tellalio.android.argus.utils.units_converts;

/**
 * Converts a quantity between its SI unit and the unit shown to the user.
 */
public interface UnitsConverter {
    double convertFromSIUnits(double valueInSIUnits);

    double convertToSIUnits(double valueInConvertedUnits);

    /**
     * The abbreviation of the unit convertFromSIUnits gives.
     */
    CharSequence unitAbbreviation();
}
