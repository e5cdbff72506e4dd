package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * How one goal type is offered and shown: its preset values (SI units) on the dotted seek bar and
 * the formatting of a value with its unit text.
 */
public abstract class GoalDescriptor {

    private final String mType;
    private final double[] mRawValues;

    protected GoalDescriptor(String type, double[] rawValues) {
        mType = type;
        mRawValues = rawValues;
    }

    protected static double[] range(double from, double to, double step) {
        double[] values = new double[(int) Math.round((to - from) / step) + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = from + i * step;
        }
        return values;
    }

    public String getType() {
        return mType;
    }

    public double[] getRawValues() {
        return mRawValues;
    }

    public List<DottedSeekBarElement<Integer>> getDotsPositions() {
        List<DottedSeekBarElement<Integer>> dots = new ArrayList<>();
        for (int i = 0; i < mRawValues.length; i++) {
            dots.add(new DottedSeekBarElement<>(i, i));
        }
        return dots;
    }

    /** The value under the first, middle and last preset. */
    public List<DottedSeekBarElement<String>> getNumbers() {
        List<DottedSeekBarElement<String>> numbers = new ArrayList<>();
        int last = mRawValues.length - 1;
        for (int i : new int[]{0, last / 2, last}) {
            if (i >= 0 && (numbers.isEmpty() || numbers.get(numbers.size() - 1).getPosition() != i)) {
                numbers.add(new DottedSeekBarElement<>(i, getFormattedValue(mRawValues[i])));
            }
        }
        return numbers;
    }

    /** The unit text under the middle of the bar. */
    public List<DottedSeekBarElement<String>> getCaptions(Resources resources) {
        List<DottedSeekBarElement<String>> captions = new ArrayList<>();
        if (mRawValues.length > 0) {
            captions.add(new DottedSeekBarElement<>((mRawValues.length - 1) / 2f, getSelectedText(resources)));
        }
        return captions;
    }

    public abstract String getFormattedValue(double value);

    /** The unit text shown after a formatted value. */
    public abstract String getSelectedText(Resources resources);
}
