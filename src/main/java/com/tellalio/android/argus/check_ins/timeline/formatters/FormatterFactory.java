/*
 * A stateless singleton whose get() maps a unit or property name to a fresh formatter through one
 * string switch.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;

/**
 * Gives a new formatter for a unit or check-in property name, or null when none fits.
 */
public class FormatterFactory {

    private static final FormatterFactory INSTANCE = new FormatterFactory();

    public static FormatterFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a new formatter because formatters carry settable state, such as
     * setAlwaysFull or setIncludeUnits, that one caller could otherwise change for another. A null
     * name returns null before the switch, which would throw on a null string. Matching is exact
     * and case-sensitive.
     */
    public NumberFormatter get(String unitOrProperty) {
        if (unitOrProperty == null) {
            return null;
        }
        switch (unitOrProperty) {
            case "duration":
            case "activeDuration":
                return new DurationFormatter();
            case "distance":
                return new DynamicDistanceFormatter();
            case "speed":
            case "averageSpeed":
            case "maxSpeed":
                // The speed and pace formatters get UnitsType.DEFAULT here.
                return new ShortSpeedFormatter(true, UnitsType.DEFAULT);
            case "pace":
                return new ShortPaceFormatter(UnitsType.DEFAULT, true);
            case "weight":
                return new WeightFormatter();
            case "percentage":
            case "%":
                return new PercentageFormatter();
            case "calories":
            case "activeCalories":
            case "kcal":
            case "steps":
            case "bpm":
            case "value":
                return new NumberFormatter();
            // Unknown names give null, so callers must handle having no formatter.
            default:
                return null;
        }
    }
}
