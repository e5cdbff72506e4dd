package com.tellalio.android.argus.check_ins.timeline.formatters;

/**
 * A value on the 0-100 scale as a whole percentage: 86.6 gives "87%".
 */
public class PercentageFormatter extends NumberFormatter {

    private static final long serialVersionUID = 1L;

    @Override
    protected CharSequence formatValue(double value) {
        return Math.round(value) + "%";
    }
}
