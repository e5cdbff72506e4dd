/*
 * Subclasses change only formatValue; both public format methods funnel into it, and the
 * two-argument one passes the result through an optional decorator. The static helpers build a
 * fresh DecimalFormat with pattern "0" on each call, so they share no state. formatDecimal drops
 * trailing zeros, while formatFixed pads to exactly the given digits.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.check_ins.timeline.decorators.Decorator;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Turns a number into display text; this base shows it with at most one decimal (1234.56 gives
 * "1234.6", 12.0 gives "12"). A null value counts as 0.
 */
public class NumberFormatter implements Serializable {

    private static final long serialVersionUID = 1L;

    public CharSequence format(Number value) {
        return format(value != null ? value.doubleValue() : 0d, null);
    }

    public CharSequence format(double value, Decorator decorator) {
        CharSequence text = formatValue(value);
        return decorator != null ? decorator.decorate(text) : text;
    }

    protected CharSequence formatValue(double value) {
        return formatDecimal(value, 1);
    }

    static String formatDecimal(double value, int maxFractionDigits) {
        DecimalFormat format = new DecimalFormat("0");
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }

    /**
     * formatFixed(9, 1) yields "9.0", where formatDecimal(9, 1) would give "9".
     */
    static String formatFixed(double value, int fractionDigits) {
        DecimalFormat format = new DecimalFormat("0");
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return format.format(value);
    }
}
