/*
 * assertConverts checks a converter's SI-to-shown value, the round trip back to SI, and its unit
 * abbreviation; the tests run it over weight, height, length and sleep-time converters in both
 * unit systems and check the pound–kilogram helpers.
 */
package com.tellalio.android.argus.utils;

import static org.junit.Assert.assertEquals;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import org.junit.Test;

/**
 * Values are stored in SI units (kg, m, minutes) and shown in the user's units.
 */
public class ConvertersUtilsTest {

    /**
     * The round trip must return the SI value almost exactly, while shown values are compared at
     * 1e-6 because the expected figures are rounded.
     */
    private static final double DELTA = 1e-9;

    private static void assertConverts(UnitsConverter converter, double si, double shown, String unit) {
        assertEquals(shown, converter.convertFromSIUnits(si), 1e-6);
        assertEquals(si, converter.convertToSIUnits(converter.convertFromSIUnits(si)), DELTA);
        assertEquals(unit, converter.unitAbbreviation().toString());
    }

    @Test
    public void imperialShowsPoundsAndFeetMetricKeepsSIUnits() {
        assertConverts(ConvertersUtils.getWeightConverter(UnitsType.IMPERIAL), 0.45359237, 1, "lb");
        // 70 kg ÷ 0.45359237 kg/lb = 154.3235835 lb, which matches to within 1e-6.
        assertConverts(ConvertersUtils.getWeightConverter(UnitsType.IMPERIAL), 70, 154.323584, "lb");
        // 6 ft × 0.3048 m/ft = 1.8288 m.
        assertConverts(ConvertersUtils.getHeightConverter(UnitsType.IMPERIAL), 1.8288, 6, "ft");
        assertConverts(ConvertersUtils.getLengthConverter(UnitsType.IMPERIAL), 0.3048, 1, "ft");
        assertConverts(ConvertersUtils.getWeightConverter(UnitsType.METRIC), 70, 70, "kg");
        assertConverts(ConvertersUtils.getHeightConverter(UnitsType.METRIC), 1.75, 1.75, "m");
        assertConverts(ConvertersUtils.getLengthConverter(UnitsType.METRIC), 0.67, 0.67, "m");
        // Sleep time stays in minutes under imperial units too.
        assertConverts(ConvertersUtils.getSleepTimeConverter(UnitsType.IMPERIAL), 30, 30, "min");
    }

    @Test
    public void poundsAndKilogramsConvertBothWays() {
        assertEquals(1.1023113, UnitsConversionUtils.kilogramsToPounds(0.5), 1e-6);
        assertEquals(0.45359237, UnitsConversionUtils.poundsToKilograms(1), DELTA);
        // Negative values convert and come back unchanged.
        assertEquals(-2.5, UnitsConversionUtils.poundsToKilograms(UnitsConversionUtils.kilogramsToPounds(-2.5)), DELTA);
    }
}
