/*
 * Builds a number dialog from values stored in the fragment arguments, so min, max, step count and
 * texts survive re-creation of the fragment. The listener and formatters live only in fields. The
 * whole part is picked as an offset from floor(min) and the fraction as a step count. OK rebuilds
 * the number, clamps it and delivers it, while Clear delivers null. Delivery goes to the given
 * listener or else to the first of the parent fragment, target fragment and activity that
 * implements the interface.
 */
package com.tellalio.android.argus.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellalio.android.argus.R;

import java.util.Locale;

/**
 * Dialog that picks a number between a minimum and a maximum with a whole-part picker and, when the fraction
 * range is above 0, a second picker for the fraction in steps of 1/fractionRange (tenths for 10, inches for 12).
 * The value picked goes to the listener given, or else to the parent fragment, target fragment or activity
 * that implements {@link OnValueSetListener}.
 */
public class NumberPickerDialogFragment extends DialogFragment {

    /**
     * Receives the picked number already clamped to min..max, in the same units the dialog was
     * given.
     */
    public interface OnValueSetListener {
        /** @param value the number picked, or null when the user cleared it */
        void onValueSet(NumberPickerDialogFragment fragment, Double value);
    }

    /**
     * Argument keys. The value key is absent when no start value was given, and onCreateDialog
     * then starts at min.
     */
    private static final String ARG_ALLOW_EMPTY = "allow_empty";
    private static final String ARG_VALUE = "value";
    private static final String ARG_MIN = "min";
    private static final String ARG_MAX = "max";
    private static final String ARG_UNIT = "unit";
    private static final String ARG_FRACTION_RANGE = "fraction_range";
    private static final String ARG_SEPARATOR = "separator";

    /**
     * Set only by newInstance. When it is null, deliver looks for a listener among the fragment's
     * hosts instead.
     */
    private OnValueSetListener mListener;
    /**
     * Read each time a wheel label is formatted; null means plain digits.
     */
    private NumberPicker.Formatter mMajorFormatter;
    private NumberPicker.Formatter mMinorFormatter;

    /**
     * @param allowEmpty    whether the dialog offers to clear the value
     * @param value         the value shown first; null shows min
     * @param unit          shown after the pickers, may be null
     * @param fractionRange number of fraction steps in one unit, 0 for whole numbers only
     * @param separator     shown between the whole and the fraction picker
     */
    public static NumberPickerDialogFragment newInstance(OnValueSetListener listener, boolean allowEmpty, Double value,
                                                         double min, double max, CharSequence unit, int fractionRange,
                                                         String separator) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_ALLOW_EMPTY, allowEmpty);
        // Leaving the key out, rather than storing some marker value, is how a null value reaches
        // onCreateDialog.
        if (value != null) {
            arguments.putDouble(ARG_VALUE, value);
        }
        arguments.putDouble(ARG_MIN, min);
        arguments.putDouble(ARG_MAX, max);
        arguments.putCharSequence(ARG_UNIT, unit);
        arguments.putInt(ARG_FRACTION_RANGE, fractionRange);
        arguments.putString(ARG_SEPARATOR, separator);
        fragment.setArguments(arguments);
        // Kept in a field rather than in the arguments, so it is lost if the system re-creates the
        // fragment, and deliver then falls back to the hosts.
        fragment.mListener = listener;
        return fragment;
    }

    /** Formatters of the whole part (given the whole number) and of the fraction picker (given the step). */
    public void setFormatters(NumberPicker.Formatter majorFormatter, NumberPicker.Formatter minorFormatter) {
        mMajorFormatter = majorFormatter;
        mMinorFormatter = minorFormatter;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final double min = arguments.getDouble(ARG_MIN);
        final double max = arguments.getDouble(ARG_MAX);
        final int fractionRange = arguments.getInt(ARG_FRACTION_RANGE);
        // base is the smallest whole number, so min 1.5 gives 1 and wheel index 0 stands for 1.
        final int base = (int) Math.floor(min);
        // Example: value 5.96 with min 1.5, max 9 and fractionRange 10 stays 5.96 after clamping,
        // which gives major 5 and minor round(9.6) = 10.
        double value = clamp(arguments.containsKey(ARG_VALUE) ? arguments.getDouble(ARG_VALUE) : min, min, max);
        int major = (int) Math.floor(value);
        int minor = fractionRange > 0 ? (int) Math.round((value - major) * fractionRange) : 0;
        // A fraction that rounds up to a full unit carries into the whole part, so minor 10 of
        // range 10 becomes major 6, minor 0. With fractionRange 0 minor is 0 and this never runs.
        if (minor >= fractionRange && fractionRange > 0) {
            major++;
            minor = 0;
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER);
        final NumberPicker majorPicker = new NumberPicker(getActivity());
        majorPicker.setMinValue(0);
        // Indices run from 0 to floor(max) minus base, so max 9 with base 1 gives 0..8 for the
        // whole numbers 1..9.
        majorPicker.setMaxValue((int) Math.floor(max) - base);
        majorPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int index) {
                // Labels add base back, so the formatter sees the real whole number, not the
                // index.
                return mMajorFormatter != null ? mMajorFormatter.format(index + base) : String.valueOf(index + base);
            }
        });
        // Without wrapping, scrolling past the largest whole number does not jump back to the
        // smallest.
        majorPicker.setWrapSelectorWheel(false);
        // Subtracting base maps the whole part back to a wheel index.
        majorPicker.setValue(major - base);
        layout.addView(majorPicker);
        // Created even without a fraction so that the OK handler can refer to it. It is added to
        // the layout and read only when fractionRange is above 0.
        final NumberPicker minorPicker = new NumberPicker(getActivity());
        if (fractionRange > 0) {
            addText(layout, arguments.getString(ARG_SEPARATOR));
            // Power-of-ten ranges show zero-padded decimals, and other ranges such as 12 show
            // plain step numbers.
            final boolean decimal = isPowerOfTen(fractionRange);
            minorPicker.setMinValue(0);
            minorPicker.setMaxValue(fractionRange - 1);
            minorPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int step) {
                    if (mMinorFormatter != null) {
                        return mMinorFormatter.format(step);
                    }
                    // Pads to one digit fewer than the range's length. Range 100 gives %02d, so
                    // step 5 shows as 05 after the separator, which reads as .05.
                    return decimal ? String.format(Locale.US, "%0" + (String.valueOf(fractionRange).length() - 1) + "d", step) : String.valueOf(step);
                }
            });
            minorPicker.setValue(minor);
            layout.addView(minorPicker);
        }
        // Unit text, when not empty, goes after the pickers.
        addText(layout, arguments.getCharSequence(ARG_UNIT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverses the wheel mapping, so index 4 with base 1 and minor 6 of range
                        // 10 gives 5.6.
                        double picked = majorPicker.getValue() + base;
                        if (fractionRange > 0) {
                            picked += minorPicker.getValue() / (double) fractionRange;
                        }
                        // The wheels allow combinations outside the range, such as whole 9 with
                        // fraction .5 when max is 9, or a fraction below a non-whole min, and
                        // clamping pulls these back inside.
                        deliver(clamp(picked, min, max));
                    }
                });
        // Clear is offered only when the caller allowed an empty value.
        if (arguments.getBoolean(ARG_ALLOW_EMPTY)) {
            builder.setNeutralButton(R.string.number_picker_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deliver(null);
                }
            });
        }
        return builder.create();
    }

    private void addText(LinearLayout layout, CharSequence text) {
        // Null or empty texts add nothing, so a missing separator or unit leaves no gap.
        if (text != null && text.length() > 0) {
            TextView textView = new TextView(getActivity());
            textView.setText(text);
            layout.addView(textView);
        }
    }

    private void deliver(Double value) {
        // An explicit listener wins over any host that implements the interface.
        OnValueSetListener listener = mListener;
        if (listener == null) {
            // The parent fragment is tried before the target fragment and the activity. If none of
            // them implements the interface, nobody is told.
            if (getParentFragment() instanceof OnValueSetListener) {
                listener = (OnValueSetListener) getParentFragment();
            } else if (getTargetFragment() instanceof OnValueSetListener) {
                listener = (OnValueSetListener) getTargetFragment();
            } else if (getActivity() instanceof OnValueSetListener) {
                listener = (OnValueSetListener) getActivity();
            }
        }
        if (listener != null) {
            listener.onValueSet(this, value);
        }
    }

    private static double clamp(double value, double min, double max) {
        // Expects min <= max; when min is greater, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    private static boolean isPowerOfTen(int value) {
        // Strips trailing factors of ten: 100 goes to 10 and then 1, which is true, while 12 stays
        // 12 and is false. Values 0 and 1 skip the loop, and only 1 is true.
        while (value > 1 && value % 10 == 0) {
            value /= 10;
        }
        return value == 1;
    }
}
