/*
 * Converts weights between kilograms and pounds with the exact pound factor, e.g. 1 kg gives about
 * 2.2046 lb; the foot factor is exposed for other callers.
 */
package com.tellalio.android.argus.utils;

/**
 * Unit conversion factors (international avoirdupois pound and foot).
 */
public final class UnitsConversionUtils {

    public static final double KILOGRAMS_PER_POUND = 0.45359237;
    public static final double METRES_PER_FOOT = 0.3048;

    private UnitsConversionUtils() {
    }

    public static double kilogramsToPounds(double kilograms) {
        return kilograms / KILOGRAMS_PER_POUND;
    }

    public static double poundsToKilograms(double pounds) {
        return pounds * KILOGRAMS_PER_POUND;
    }
}
