/*
 * Keeps option rows in a vertical container, created lazily and reused, together with a map from
 * option id to Option. Each add method builds a value view and an Option whose show writes the
 * current value into it. addOption then wraps these in a row and replaces any earlier row with the
 * same id in place. Every value change, whether from widgets, dialogs or setOptionValue, goes
 * through changeValue, which ignores equal values, updates the row and calls the listener. Number
 * rows hold SI values and convert them only for display and for the picker dialog, whose result
 * returns through onValueSet.
 */
package com.tellalio.android.argus.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.option_value_fillers.NumberOptionValueViewFiller;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A list of option rows (a title and a value the user can change), each known by an option id. Every change
 * of a value, by the user or by {@link #setOptionValue}, is reported to the {@link OnOptionValueChangeListener}
 * with the old and the new value: CharSequence/String for text rows, Double in SI units for number rows,
 * Date for date rows, Integer (the index chosen) for choice rows and Boolean for switches.
 */
public class OptionsFragment extends Fragment implements NumberPickerDialogFragment.OnValueSetListener {

    /**
     * Told of every accepted change, but not of the initial value given to an add method, since
     * addOption shows that value directly.
     */
    public interface OnOptionValueChangeListener {
        /**
         * newValue is null when setOptionValue clears a row, and oldValue is null when the row
         * started without a value.
         */
        void onOptionValueChanged(OptionsFragment fragment, int optionId, Object oldValue, Object newValue);

        /** @return whether the listener handled the URI; if not, the fragment opens it with ACTION_VIEW */
        boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri);
    }

    private static final String LOG_TAG = OptionsFragment.class.getSimpleName();
    /**
     * Stored in the picker dialog's arguments so that onValueSet can find the row when the dialog
     * reports back.
     */
    private static final String ARG_OPTION_ID = "OptionsFragment:optionId";
    /**
     * Mode bits: mode 3 sets both, and the date is picked first, then the time.
     */
    private static final int DATE_TIME_MODE_TIME = 1;
    private static final int DATE_TIME_MODE_DATE = 2;

    /**
     * One Option per id; adding with an id that is already present replaces that Option.
     */
    private final SparseArray<Option> mOptions = new SparseArray<>();
    /**
     * Created on first use and then reused, so rows added before onCreateView are already in it
     * when the view is returned.
     */
    private LinearLayout mOptionsContainer;
    private OnOptionValueChangeListener mOnOptionValueChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout optionsContainer = getOptionsContainer();
        // When the view is re-created, the same container may still sit in its old parent. It is
        // detached first because a view can have only one parent.
        if (optionsContainer.getParent() != null) {
            ((ViewGroup) optionsContainer.getParent()).removeView(optionsContainer);
        }
        return optionsContainer;
    }

    public void setOnOptionValueChangeListener(OnOptionValueChangeListener listener) {
        mOnOptionValueChangeListener = listener;
    }

    /** Sets the value of an option row, reporting it to the listener when it differs from the current one. */
    public void setOptionValue(int optionId, Object value) {
        // Unknown ids are ignored.
        Option option = mOptions.get(optionId);
        if (option != null) {
            // This goes through changeValue, so the listener hears programmatic changes too. The
            // value must have the row's type, such as Integer for choices or Double in SI for
            // numbers, because show casts it.
            changeValue(option, value);
        }
    }

    public void setOptionEnabled(int optionId, boolean enabled) {
        Option option = mOptions.get(optionId);
        if (option != null) {
            // Enables or disables the row and, recursively, every view in it, title included.
            setEnabled(option.row, enabled);
        }
    }

    /** A row showing a text; tapping it launches launchUri, when given. @return the row */
    public View addOptionWithTextValue(final int optionId, boolean enabled, CharSequence title, CharSequence value,
                                       final Uri launchUri) {
        final TextView valueView = createValueText();
        valueView.setId(R.id.text_view_value);
        // show casts the value to CharSequence, so setOptionValue must pass text for this row.
        Option option = new Option(value) {
            @Override
            void show() {
                valueView.setText((CharSequence) value);
            }
        };
        addOption(optionId, option, 0, enabled, title, valueView);
        if (launchUri != null) {
            // Rows without a uri get no click listener and cannot be tapped.
            option.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is asked first, and only if it declines is an ACTION_VIEW
                    // intent tried.
                    launch(optionId, launchUri);
                }
            });
        }
        return option.row;
    }

    /**
     * A row with a text field; the value is taken when the IME action is pressed or the field loses focus.
     * @param imeOptions the EditorInfo IME action of the field
     */
    public void addOptionWithEditableTextValue(int optionId, boolean enabled, boolean editable, CharSequence title,
                                               String value, CharSequence hint, int inputType, int imeOptions) {
        final EditText editText = new EditText(getContext());
        editText.setHint(hint);
        // Input types with no class bits get TYPE_CLASS_TEXT added, so 0 or a bare
        // TYPE_TEXT_FLAG_CAP_WORDS becomes a text field.
        editText.setInputType((inputType & InputType.TYPE_MASK_CLASS) == 0 ? inputType | InputType.TYPE_CLASS_TEXT : inputType);
        editText.setImeOptions(imeOptions);
        editText.setSingleLine();
        // A non-editable field cannot take focus, so it cannot be typed in and never commits
        // through either listener below.
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        final Option option = new Option(value) {
            @Override
            void show() {
                // Text is set only when it differs, so a field whose text already matches keeps
                // its cursor.
                String text = value == null ? "" : value.toString();
                if (!text.equals(editText.getText().toString())) {
                    editText.setText(text);
                }
            }
        };
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the IME action unconsumed, so its default handling still
                // runs.
                changeValue(option, v.getText().toString());
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus also commits the text, so leaving the field without the IME
                    // action still reports it. changeValue drops the call when the text is
                    // unchanged, for example after an IME action has already committed it.
                    changeValue(option, editText.getText().toString());
                }
            }
        });
        addOption(optionId, option, 0, enabled, title, editText);
    }

    /**
     * A row with a number picked in a dialog. Values are in SI units and shown in the converter's units.
     * The picker steps are whole units split into minorMaxValue parts (after the text minorUnit); with
     * minorMaxValue 0 they are as fine as the decimals of the default, minimum and maximum values.
     * The formatters, when given, format the whole part and the minor part, in the picker and in the row.
     */
    public void addOptionWithNumberValue(final int optionId, boolean enabled, CharSequence title, Double value,
                                         final double defaultValue, final double min, final double max,
                                         int minorMaxValue, final CharSequence minorUnit, UnitsConverter converter,
                                         final NumberPicker.Formatter majorFormatter,
                                         final NumberPicker.Formatter minorFormatter) {
        // Without a converter, values are shown and picked as given, with an empty unit.
        final UnitsConverter unitsConverter = converter != null ? converter : new IdentityConverter();
        // The step count is minorMaxValue when it is positive, else 10 to the largest decimal
        // count of the default, min and max. For example, 0, 0.5 and 250 have 1 decimal and give
        // 10 steps, while whole values give 0, which means no fraction picker.
        final int fractionRange = minorMaxValue > 0 ? minorMaxValue : pow10(fractionDigits(defaultValue, min, max));
        // An empty minor unit counts as none, which switches both the display and the picker to
        // decimal style.
        final CharSequence minorSeparator = minorUnit != null && minorUnit.length() > 0 ? minorUnit : null;
        final Button button = createValueButton();
        button.setId(R.id.action_option);
        final Option option = new Option(value) {
            @Override
            void show() {
                // Stored values may be any Number, so they go through doubleValue before
                // formatting.
                button.setText(formatNumber(value == null ? null : ((Number) value).doubleValue(), unitsConverter, fractionRange, minorSeparator, majorFormatter, minorFormatter));
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double current = option.value == null ? null : ((Number) option.value).doubleValue();
                // The dialog works in display units, so the current value or the default, min and
                // max are converted from SI first. With a minor unit, that text is the separator
                // and no unit is shown. Otherwise the locale's decimal separator sits between the
                // wheels and the converter's abbreviation follows them. Passing false means no
                // Clear button is offered.
                NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(OptionsFragment.this, false,
                        unitsConverter.convertFromSIUnits(current != null ? current : defaultValue),
                        unitsConverter.convertFromSIUnits(min), unitsConverter.convertFromSIUnits(max),
                        minorSeparator != null ? null : unitsConverter.unitAbbreviation(), fractionRange,
                        minorSeparator != null ? minorSeparator.toString() : String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                dialog.setFormatters(majorFormatter, minorFormatter);
                // The row id goes into the arguments that newInstance created, so the result can
                // be mapped back even if the dialog is re-created.
                dialog.getArguments().putInt(ARG_OPTION_ID, optionId);
                // Showing the dialog in the child fragment manager makes this fragment its parent,
                // which is what deliver finds when its listener field is empty.
                dialog.show(getChildFragmentManager(), NumberPickerDialogFragment.class.getSimpleName());
            }
        });
        // Kept on the Option for onValueSet, which converts the picked value back to SI.
        option.converter = unitsConverter;
        addOption(optionId, option, R.id.options_container_id, enabled, title, button);
    }

    @Override
    public void onValueSet(NumberPickerDialogFragment fragment, Double value) {
        // -1 is used when the key is missing, and an id with no row is ignored.
        Option option = mOptions.get(fragment.getArguments().getInt(ARG_OPTION_ID, -1));
        if (option != null) {
            // Null skips the conversion and clears the value.
            changeValue(option, value == null ? null : option.converter.convertToSIUnits(value));
        }
    }

    /**
     * A row with a date (mode 2), a time (mode 1) or both (mode 3) shown and picked in the time zone given.
     * @param defaultValue shown first in the picker while the value is null
     */
    public void addOptionWithDateTimeValue(int optionId, boolean enabled, CharSequence title, Date value,
                                           final Date defaultValue, final Date min, final Date max,
                                           final TimeZone timeZone, final int mode) {
        final Button button = createValueButton();
        button.setId(R.id.action_date);
        // The time bit alone gives a short time, the date bit alone a medium date, and both give a
        // medium date with a short time. Mode 0 falls into the time case.
        final DateFormat format = (mode & DATE_TIME_MODE_DATE) == 0 ? DateFormat.getTimeInstance(DateFormat.SHORT)
                : (mode & DATE_TIME_MODE_TIME) == 0 ? DateFormat.getDateInstance(DateFormat.MEDIUM)
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // The text format and the picker calendar use the same zone, so the shown text matches
        // what was picked.
        format.setTimeZone(timeZone);
        final Option option = new Option(value) {
            @Override
            void show() {
                button.setText(value == null ? "" : format.format((Date) value));
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the value, else the default, else the current time.
                Date shown = option.value != null ? (Date) option.value : (defaultValue != null ? defaultValue : new Date());
                pickDateTime(option, shown, min, max, timeZone, mode);
            }
        });
        addOption(optionId, option, R.id.option_datetime_container_id, enabled, title, button);
    }

    private void pickDateTime(final Option option, Date shown, Date min, Date max, final TimeZone timeZone, final int mode) {
        // One calendar in the row's zone carries the chosen date into the time dialog, so fields
        // that are not picked keep their earlier values.
        final Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(shown);
        final Runnable pickTime = new Runnable() {
            @Override
            public void run() {
                // Date-only rows commit as soon as the date is set.
                if ((mode & DATE_TIME_MODE_TIME) == 0) {
                    changeValue(option, calendar.getTime());
                    return;
                }
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only hour and minute change; seconds and milliseconds keep what the
                        // starting date had.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        changeValue(option, calendar.getTime());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(getContext())).show();
            }
        };
        // Time-only rows skip the date dialog.
        if ((mode & DATE_TIME_MODE_DATE) == 0) {
            pickTime.run();
            return;
        }
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The month is zero-based here as it is in Calendar, so it is set as given.
                calendar.set(year, month, dayOfMonth);
                pickTime.run();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The bounds limit only the date picker.
        if (min != null) {
            dialog.getDatePicker().setMinDate(min.getTime());
        }
        if (max != null) {
            dialog.getDatePicker().setMaxDate(max.getTime());
        }
        dialog.show();
    }

    /** A row whose choices are radio buttons beside the title. */
    public void addOptionWithRadioChoiceValue(int optionId, boolean enabled, CharSequence title, Integer selection,
                                              CharSequence[] choices) {
        final RadioGroup group = new RadioGroup(getContext());
        group.setOrientation(RadioGroup.HORIZONTAL);
        // Generated ids map each checked button back to its choice index.
        final int[] buttonIds = new int[choices.length];
        for (int i = 0; i < choices.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setText(choices[i]);
            buttonIds[i] = View.generateViewId();
            button.setId(buttonIds[i]);
            group.addView(button);
        }
        final Option option = new Option(selection) {
            @Override
            void show() {
                Integer index = (Integer) value;
                // A null or out-of-range selection clears the group.
                if (index == null || index < 0 || index >= buttonIds.length) {
                    group.clearCheck();
                } else if (group.getCheckedRadioButtonId() != buttonIds[index]) {
                    group.check(buttonIds[index]);
                }
            }
        };
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // clearCheck reports id -1, which matches no button, so clearing reports no
                // change.
                for (int i = 0; i < buttonIds.length; i++) {
                    if (buttonIds[i] == checkedId) {
                        changeValue(option, i);
                    }
                }
            }
        });
        addOption(optionId, option, R.id.option_radio_container_id, enabled, title, group);
    }

    public void addOptionWithChoiceValue(int optionId, boolean enabled, CharSequence title, Integer selection,
                                         List<CharSequence> choices) {
        // The list is copied into an array, so later changes to the list do not reach the row.
        addOptionWithChoiceValue(optionId, enabled, title, selection, choices.toArray(new CharSequence[choices.size()]));
    }

    /** A row showing the choice made; tapping it lists the choices in a dialog. */
    public void addOptionWithChoiceValue(int optionId, boolean enabled, final CharSequence title, Integer selection,
                                         final CharSequence[] choices) {
        final Button button = createValueButton();
        final Option option = new Option(selection) {
            @Override
            void show() {
                Integer index = (Integer) value;
                button.setText(index != null && index >= 0 && index < choices.length ? choices[index] : "");
            }
        };
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks no item as checked in the dialog.
                int checked = option.value != null ? (Integer) option.value : -1;
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setSingleChoiceItems(choices, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes on the first tap, and tapping the item already
                                // chosen changes nothing.
                                dialog.dismiss();
                                changeValue(option, which);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
        addOption(optionId, option, 0, enabled, title, button);
    }

    public void addOptionWithSwitchValue(int optionId, boolean enabled, CharSequence title, boolean value) {
        final SwitchCompat switchView = new SwitchCompat(getContext());
        final Option option = new Option(value) {
            @Override
            void show() {
                // Only TRUE checks the switch; null shows it off.
                switchView.setChecked(Boolean.TRUE.equals(value));
            }
        };
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in show can fire this too, and changeValue stops when the value is
                // already the same Boolean.
                changeValue(option, isChecked);
            }
        });
        addOption(optionId, option, 0, enabled, title, switchView);
    }

    private void addOption(int optionId, Option option, int rowId, boolean enabled, CharSequence title, View valueView) {
        LinearLayout container = getOptionsContainer();
        Context context = container.getContext();
        // Sizes are in dp scaled by density: a minimum height of 48 dp and padding of 16 and 4 dp,
        // so density 2 gives a 96 px minimum height.
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Math.round(48 * density));
        row.setPadding(Math.round(16 * density), Math.round(4 * density), Math.round(16 * density), Math.round(4 * density));
        if (rowId != 0) {
            row.setId(rowId);
        }
        TextView titleView = new TextView(context);
        titleView.setId(R.id.text_view_name);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The title takes the spare width with weight 1. Text fields share the width equally with
        // it, and other value views wrap their content.
        row.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(valueView, valueView instanceof EditText ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        option.optionId = optionId;
        option.row = row;
        // The row shows its initial value here without calling the listener.
        option.show();
        setEnabled(row, enabled);

        // Replacing an id keeps its position because the new row goes where the old one was. For a
        // new id the index is -1, which appends.
        Option previous = mOptions.get(optionId);
        int index = previous != null ? container.indexOfChild(previous.row) : -1;
        if (previous != null) {
            container.removeView(previous.row);
        }
        container.addView(row, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mOptions.put(optionId, option);
    }

    private LinearLayout getOptionsContainer() {
        if (mOptionsContainer == null) {
            // Built on getActivity(), so the fragment must be attached at this point.
            mOptionsContainer = new LinearLayout(getActivity());
            mOptionsContainer.setOrientation(LinearLayout.VERTICAL);
            mOptionsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return mOptionsContainer;
    }

    private void changeValue(Option option, Object newValue) {
        Object oldValue = option.value;
        // Equality uses equals, so an equal Double or the same text is not reported, while Integer
        // 1 and Double 1.0 count as different.
        if (oldValue == null ? newValue == null : oldValue.equals(newValue)) {
            return;
        }
        // The value is stored before show and the listener run, so both see the new value.
        option.value = newValue;
        option.show();
        if (mOnOptionValueChangeListener != null) {
            mOnOptionValueChangeListener.onOptionValueChanged(this, option.optionId, oldValue, newValue);
        }
    }

    private void launch(int optionId, Uri uri) {
        // True from the listener means it handled the uri, and nothing is started.
        if (mOnOptionValueChangeListener != null && mOnOptionValueChangeListener.onOptionValueLaunchUri(this, optionId, uri)) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no app can view the uri, this is logged rather than thrown.
            Log.w(LOG_TAG, "Nothing opens " + uri, e);
        }
    }

    private TextView createValueText() {
        TextView textView = new TextView(getOptionsContainer().getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return textView;
    }

    private Button createValueButton() {
        // Borderless style, with caps turned off so that values keep their case.
        Button button = new Button(getOptionsContainer().getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        return button;
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The value in the converter's units: with a minor separator as whole part, separator and steps (5 ft 10),
     * otherwise with as many decimals as the fraction range has zeros and the unit.
     */
    static CharSequence formatNumber(Double valueInSIUnits, UnitsConverter converter, int fractionRange, CharSequence minorSeparator,
                                     NumberPicker.Formatter majorFormatter, NumberPicker.Formatter minorFormatter) {
        // A null value shows as empty text.
        if (valueInSIUnits == null) {
            return "";
        }
        double converted = converter.convertFromSIUnits(valueInSIUnits);
        // Separator style example: a converted 5.833 with range 12 and separator ft gives major 5
        // and minor round(9.996) = 10, shown as 5 ft 10.
        if (minorSeparator != null && fractionRange > 0) {
            int major = (int) Math.floor(converted);
            int minor = (int) Math.round((converted - major) * fractionRange);
            // A step that rounds up to the full range carries over, so 5.99 with range 12 rounds
            // to 12 and becomes 6 and 0.
            if (minor >= fractionRange) {
                major++;
                minor = 0;
            }
            return (majorFormatter != null ? majorFormatter.format(major) : String.valueOf(major)) + " "
                    + minorSeparator.toString().trim() + " " + (minorFormatter != null ? minorFormatter.format(minor) : String.valueOf(minor));
        }
        // With a whole-part formatter the number is split by hand, so the formatter always
        // receives a whole number.
        if (majorFormatter != null) {
            if (fractionRange <= 0) {
                // Without a fraction, the value rounds to the nearest whole number and the unit
                // follows it.
                return majorFormatter.format((int) Math.round(converted)) + " " + converter.unitAbbreviation();
            }
            // Working on the magnitude keeps floor from pulling negatives down: -2.3 gives major 2
            // and minor 3 of 10, and the sign is put back in front.
            double magnitude = Math.abs(converted);
            int major = (int) Math.floor(magnitude);
            int minor = (int) Math.round((magnitude - major) * fractionRange);
            if (minor >= fractionRange) {
                major++;
                minor = 0;
            }
            StringBuilder minorText = new StringBuilder(String.valueOf(minor));
            // Pads to the digit count of the largest step, so with range 100, 5 reads 05, and with
            // range 12 (largest step 11), 3 reads 03.
            while (minorFormatter == null && minorText.length() < String.valueOf(fractionRange - 1).length()) {
                minorText.insert(0, '0');
            }
            // A minus is added only when the rounded value is not zero, so -0.01 with range 10
            // shows with no sign.
            return (converted < 0 && (major != 0 || minor != 0) ? "-" : "") + majorFormatter.format(major)
                    + DecimalFormatSymbols.getInstance().getDecimalSeparator()
                    + (minorFormatter != null ? minorFormatter.format(minor) : minorText.toString())
                    + " " + converter.unitAbbreviation();
        }
        // Plain style delegates with decimals equal to the range's digit count minus one, so 10
        // gives 1, 100 gives 2 and 0 gives 0.
        return NumberOptionValueViewFiller.formatNumberValue(valueInSIUnits,
                fractionRange > 0 ? String.valueOf(fractionRange).length() - 1 : 0, converter);
    }

    /**
     * Returns the largest decimal count among the values, capped at 3, and skips zero values. 0.25
     * gives 2, while 250 strips to a negative scale and so counts as 0.
     */
    private static int fractionDigits(double... values) {
        int digits = 0;
        for (double value : values) {
            BigDecimal decimal = BigDecimal.valueOf(value).stripTrailingZeros();
            if (decimal.signum() != 0) {
                digits = Math.max(digits, decimal.scale());
            }
        }
        return Math.min(digits, 3);
    }

    private static int pow10(int exponent) {
        // 0 maps to 0, not 1, so whole-valued rows get fractionRange 0 and no fraction picker.
        return exponent == 0 ? 0 : (int) Math.pow(10, exponent);
    }

    /** One option row: its id, its view and its current value. */
    private abstract static class Option {
        int optionId;
        View row;
        /**
         * The row's current value, whose type depends on the kind of row; show casts it.
         */
        Object value;
        /**
         * Set only on number rows, and onValueSet relies on it.
         */
        UnitsConverter converter;

        Option(Object value) {
            this.value = value;
        }

        /** Shows the current value in the row. */
        abstract void show();
    }

    /**
     * Used when no converter is given: values pass through unchanged and the unit is empty.
     */
    private static class IdentityConverter implements UnitsConverter {
        @Override
        public double convertFromSIUnits(double valueInSIUnits) {
            return valueInSIUnits;
        }

        @Override
        public double convertToSIUnits(double valueInConvertedUnits) {
            return valueInConvertedUnits;
        }

        @Override
        public CharSequence unitAbbreviation() {
            return "";
        }
    }
}
