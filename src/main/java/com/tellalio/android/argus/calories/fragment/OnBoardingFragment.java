package com.tellalio.android.argus.calories.fragment;

import android.widget.NumberPicker;

import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

/**
 * Options fragment of the calorie-goal wizard steps.
 */
public class OnBoardingFragment extends OptionsFragment {

    /**
     * A number row as {@link #addOptionWithNumberValue}; read-only unless editable, and with pickIndex
     * the default is snapped to a whole step index.
     */
    public void addOptionWithNumberValueCalories(int optionId, boolean enabled, boolean editable, CharSequence title,
                                                 Double value, double defaultValue, double min, double max,
                                                 int fractionRange, CharSequence minorText, UnitsConverter converter,
                                                 NumberPicker.Formatter formatter, NumberPicker.Formatter minorFormatter,
                                                 boolean pickIndex) {
        addOptionWithNumberValue(optionId, enabled && editable, title, value, pickIndex ? Math.rint(defaultValue) : defaultValue,
                min, max, fractionRange, minorText, converter, formatter, minorFormatter);
    }
}
