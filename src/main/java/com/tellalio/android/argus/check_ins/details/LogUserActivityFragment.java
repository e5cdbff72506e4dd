/*
 * Builds one option row per value definition in onCreate, using the definition's array index as
 * the option id. The edited values live in mValues, which is saved to and restored from instance
 * state before the rows are built. DATETIME rows default to now. DURATION rows are edited in
 * minutes but stored in milliseconds. Other rows are plain numbers bounded by the definition. The
 * host reads getOptions and getValueDefinitions after onLogClick; key i of the map matches index i
 * of the array.
 */
package com.tellalio.android.argus.check_ins.details;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.ConvertersUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Manual log of an activity: one row per value definition of the "ACTIVITY DEFINITION" argument and a save button
 * that hands the values to the host activity.
 */
public class LogUserActivityFragment extends OptionsFragment implements OptionsFragment.OnOptionValueChangeListener {

    /**
     * Implemented by the host activity; when the host does not implement it, the save button does
     * nothing.
     */
    public interface OnLogClickListener {
        void onLogClick(LogUserActivityFragment fragment, View view);
    }

    private static final String SAVED_VALUES = "LogUserActivityFragment:values";
    /**
     * Converts between the minutes shown in duration rows and the milliseconds kept in mValues;
     * for example, 90 minutes is 5 400 000 ms.
     */
    private static final long MILLIS_PER_MINUTE = 60000L;

    /**
     * Starts empty, so a missing argument or a null value list gives zero rows instead of a null
     * array.
     */
    private ValueDefinition[] mValueDefinitions = new ValueDefinition[0];
    private HashMap<Integer, Object> mValues = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityDefinition definition = getArguments() == null ? null : (ActivityDefinition) getArguments().getParcelable("ACTIVITY DEFINITION");
        List<ValueDefinition> definitions = definition == null ? null : definition.getValueDefinitions();
        if (definitions != null) {
            mValueDefinitions = definitions.toArray(new ValueDefinition[definitions.size()]);
        }
        if (savedInstanceState != null && savedInstanceState.getSerializable(SAVED_VALUES) != null) {
            // Restored before the rows are built, so each row starts from the value the user had
            // entered.
            mValues = (HashMap<Integer, Object>) savedInstanceState.getSerializable(SAVED_VALUES);
        }
        for (int i = 0; i < mValueDefinitions.length; i++) {
            ValueDefinition valueDefinition = mValueDefinitions[i];
            String title = valueDefinition.getTag();
            if (valueDefinition.getValueType() == ValueDefinition.ValueType.DATETIME) {
                if (!mValues.containsKey(i)) {
                    // Also written into mValues, so an untouched date row is still reported, as
                    // the time the fragment was created.
                    mValues.put(i, new Date());
                }
                addOptionWithDateTimeValue(i, true, title, (Date) mValues.get(i), new Date(), null, null, TimeZone.getDefault(), 3);
            } else if (valueDefinition.getValueType() == ValueDefinition.ValueType.DURATION) {
                Number millis = (Number) mValues.get(i);
                // The stored milliseconds are shown as minutes, e.g. 5 400 000 ms appears as 90.0.
                // The default is 30 and the range is 0 to 1440, which is one day.
                addOptionWithNumberValue(i, true, title, millis == null ? null : millis.doubleValue() / MILLIS_PER_MINUTE, 30,
                        0, 24 * 60, 0, null, ConvertersUtils.getSleepTimeConverter(UnitsType.DEFAULT), null, null);
            } else {
                Number value = (Number) mValues.get(i);
                int fractionDigits = valueDefinition.getFractionDigitsCount();
                // Passes 10^fractionDigits (e.g. 100 for two digits), or 0 when the definition has
                // no fraction digits.
                addOptionWithNumberValue(i, true, title, value == null ? null : value.doubleValue(), valueDefinition.getMinimumValue(),
                        valueDefinition.getMinimumValue(), valueDefinition.getMaximumValue(),
                        fractionDigits > 0 ? (int) Math.pow(10, fractionDigits) : 0, null, null, null, null);
            }
        }
        // Every row edit goes to onOptionValueChanged, which keeps mValues current.
        setOnOptionValueChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // The parent's option list goes above the save button in one vertical column.
        root.addView(super.onCreateView(inflater, root, savedInstanceState));
        Button logButton = new Button(inflater.getContext());
        logButton.setText(R.string.layout_save);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored when the fragment is detached (getActivity is null) or the
                // host lacks the listener.
                if (getActivity() instanceof OnLogClickListener) {
                    ((OnLogClickListener) getActivity()).onLogClick(LogUserActivityFragment.this, v);
                }
            }
        });
        root.addView(logButton);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole map is serialized, so its values must stay Serializable; Date and boxed
        // numbers are.
        outState.putSerializable(SAVED_VALUES, mValues);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object oldValue, Object newValue) {
        // A duration arrives in minutes and is rounded to whole milliseconds, e.g. 1.5 becomes 90
        // 000. A null value skips the conversion and is stored as null.
        if (newValue != null && mValueDefinitions[optionId].getValueType() == ValueDefinition.ValueType.DURATION) {
            newValue = Math.round(((Number) newValue).doubleValue() * MILLIS_PER_MINUTE);
        }
        mValues.put(optionId, newValue);
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        // Returns false, so this fragment claims no URI launch from any row.
        return false;
    }

    /** Values by value-definition index: a Date for DATETIME, milliseconds for DURATION, else the number. */
    public Map<Integer, Object> getOptions() {
        // Returns the live map rather than a copy, so later edits show through a reference the
        // host already holds.
        return mValues;
    }

    public ValueDefinition[] getValueDefinitions() {
        return mValueDefinitions;
    }
}
