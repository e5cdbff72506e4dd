package com.tellalio.android.argus.fragments.option_value_fillers;

import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.text.NumberFormat;

/**
 * Formats the values shown in number option rows.
 */
public final class NumberOptionValueViewFiller {

    private NumberOptionValueViewFiller() {
    }

    /**
     * The SI value in the converter's units with exactly fractionDigits decimals and the unit
     * abbreviation, e.g. 70.25 kg with 1 digit and a pound converter gives "154.9 lb"; null gives "".
     */
    public static CharSequence formatNumberValue(Double valueInSIUnits, int fractionDigits, UnitsConverter converter) {
        if (valueInSIUnits == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        if (converter == null) {
            return format.format(valueInSIUnits);
        }
        return format.format(converter.convertFromSIUnits(valueInSIUnits)) + " " + converter.unitAbbreviation();
    }
}
