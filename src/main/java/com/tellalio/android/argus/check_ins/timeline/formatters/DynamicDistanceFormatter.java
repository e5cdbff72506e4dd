/*
 * Checks the small-distance cases first and otherwise hands the value to DistanceFormatter. The
 * same withUnits label and span rules therefore apply to every unit.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.UnitsConversionUtils;

/**
 * Picks the unit by size: under 1 km whole metres ("850 m"), under 0.1 mi whole feet ("300 ft"),
 * else kilometres or miles with two decimals.
 */
public class DynamicDistanceFormatter extends DistanceFormatter {

    private static final long serialVersionUID = 1L;

    public DynamicDistanceFormatter() {
        // Default units type, with the label shown.
        this(UnitsType.DEFAULT, true);
    }

    public DynamicDistanceFormatter(UnitsType unitsType, boolean includeUnits) {
        setUnitsType(unitsType);
        mIncludeUnits = includeUnits;
    }

    public void setIncludeUnits(boolean includeUnits) {
        mIncludeUnits = includeUnits;
    }

    public void setRelativeUnitsHeight(float relativeUnitsHeight) {
        mRelativeUnitsHeight = relativeUnitsHeight;
    }

    @Override
    protected CharSequence formatValue(double value) {
        // The feet threshold is a tenth of a mile, 160.9344 m; below it the value is divided by
        // METRES_PER_FOOT and rounded to whole feet.
        if (isImperial() && value < METRES_PER_MILE / 10) {
            return withUnits(String.valueOf(Math.round(value / UnitsConversionUtils.METRES_PER_FOOT)), "ft");
        }
        // Rounding can reach 1000: 999.6 m gives "1000 m", not "1.00 km".
        if (!isImperial() && value < 1000d) {
            return withUnits(String.valueOf(Math.round(value)), "m");
        }
        return super.formatValue(value);
    }
}
