/*
 * formatValue divides metres by METRES_PER_MILE or 1000 and formats two decimals with formatFixed,
 * then withUnits appends a space and the unit label. Subclasses reuse withUnits and set the two
 * protected fields to drop the label or shrink it.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * Metres as kilometres or miles with two decimals: 5234 gives "5.23 km" (metric) or "3.25 mi".
 */
public class DistanceFormatter extends UnitDependantNumberFormatter {

    private static final long serialVersionUID = 1L;

    static final double METRES_PER_MILE = 1609.344;

    protected boolean mIncludeUnits = true;
    /**
     * Height of the unit label relative to the number; 1 adds no span.
     */
    protected float mRelativeUnitsHeight = 1f;

    @Override
    protected CharSequence formatValue(double value) {
        return isImperial() ? withUnits(formatFixed(value / METRES_PER_MILE, 2), "mi")
                : withUnits(formatFixed(value / 1000d, 2), "km");
    }

    protected CharSequence withUnits(String number, String units) {
        // With units off, the plain number string is returned, without a space.
        if (!mIncludeUnits) {
            return number;
        }
        SpannableStringBuilder text = new SpannableStringBuilder(number).append(' ');
        int start = text.length();
        text.append(units);
        // The span covers only the label: with 0.5, "km" in "5.23 km" is drawn at half size.
        if (mRelativeUnitsHeight != 1f) {
            text.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
