/*
 * Converts a speed into seconds per kilometre or mile and prints them as minutes and seconds, with
 * the unit from getUnit appended when asked; the unit system is set through the base class in the
 * constructor.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;

import java.util.Locale;

/**
 * A speed in m/s as the time per kilometre or mile, "M:SS": 2.0 m/s gives "8:20" (+ " /km");
 * no speed gives "∞".
 */
public class ShortPaceFormatter extends UnitDependantNumberFormatter {

    private static final long serialVersionUID = 1L;

    private final boolean mIncludeUnits;

    public ShortPaceFormatter(UnitsType unitsType, boolean includeUnits) {
        setUnitsType(unitsType);
        mIncludeUnits = includeUnits;
    }

    public String getUnit() {
        return isImperial() ? "/mi" : "/km";
    }

    @Override
    protected CharSequence formatValue(double value) {
        // Seconds per unit is the unit's length in metres divided by metres per second: 1000 / 2.0
        // = 500 s, printed as 8:20.
        double seconds = (isImperial() ? DistanceFormatter.METRES_PER_MILE : 1000d) / value;
        // Zero, negative and NaN speeds fail value > 0; paces of 360000 s (100 hours) or more also
        // show as infinity.
        if (!(value > 0) || Double.isInfinite(seconds) || seconds >= 360000) {
            return "\u221E";
        }
        long rounded = Math.round(seconds);
        String pace = String.format(Locale.US, "%d:%02d", rounded / 60, rounded % 60);
        return mIncludeUnits ? pace + " " + getUnit() : pace;
    }
}
