package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;

/**
 * A speed in m/s as km/h or mph with one decimal: 2.5 m/s gives "9.0" (+ " km/h"); a value that
 * is not finite gives "∞".
 */
public class ShortSpeedFormatter extends UnitDependantNumberFormatter {

    private static final long serialVersionUID = 1L;

    private final boolean mIncludeUnits;

    public ShortSpeedFormatter(boolean includeUnits, UnitsType unitsType) {
        mIncludeUnits = includeUnits;
        setUnitsType(unitsType);
    }

    @Override
    protected CharSequence formatValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "\u221E";
        }
        double perHour = value * 3600d / (isImperial() ? DistanceFormatter.METRES_PER_MILE : 1000d);
        String speed = formatFixed(perHour, 1);
        return mIncludeUnits ? speed + (isImperial() ? " mph" : " km/h") : speed;
    }
}
