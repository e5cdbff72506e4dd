/*
 * Hosts OptionsFragment in a bare FragmentActivity and records every change callback as an
 * "id:old->new" string. One test adds a number row shown through an imperial length converter,
 * opens its picker, feeds the dialog's callback a value and checks both the reported SI value and
 * the button label. The other sets a text row's value from code twice and checks that exactly one
 * change is reported.
 */
package com.tellalio.android.argus.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.ConvertersUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings rows: a number is picked in the user's units and reported in SI units; a value set by code is
 * reported once, and only when it changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsFragmentTest {

    /**
     * Each callback appends "optionId:oldValue->newValue"; tests count entries and parse the new
     * value from the text after "->".
     */
    private final List<String> mChanges = new ArrayList<>();
    private OptionsFragment mFragment;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mFragment = new OptionsFragment();
        // commitNow attaches the fragment at once, so its view exists as soon as setUp returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        mFragment.setOnOptionValueChangeListener(new OptionsFragment.OnOptionValueChangeListener() {
            @Override
            public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object oldValue, Object newValue) {
                mChanges.add(optionId + ":" + oldValue + "->" + newValue);
            }

            @Override
            public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
                // Returning true reports the URI as handled.
                return true;
            }
        });
    }

    @Test
    public void numberPickedInFeetIsReportedInMetres() {
        // The current value 0.6096 is in metres; the imperial converter shows it as 0.6096 /
        // 0.3048 = 2.00 ft.
        mFragment.addOptionWithNumberValue(5, true, "Stride", 0.6096, 0.67, 0.1, 2.0, 0, null,
                ConvertersUtils.getLengthConverter(UnitsType.IMPERIAL), null, null);
        Button value = (Button) mFragment.getView().findViewById(R.id.action_option);
        assertEquals("2.00 ft", value.getText().toString());

        // The click opens NumberPickerDialogFragment in the child fragment manager;
        // executePendingTransactions makes it findable by its tag.
        value.performClick();
        mFragment.getChildFragmentManager().executePendingTransactions();
        NumberPickerDialogFragment dialog = (NumberPickerDialogFragment) mFragment.getChildFragmentManager()
                .findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName());
        // Calls the dialog callback directly with 3.0 in the displayed unit, feet, instead of
        // driving the picker.
        mFragment.onValueSet(dialog, 3.0);

        assertEquals(1, mChanges.size());
        // 3.0 ft × 0.3048 = 0.9144 m; the tolerance of 1e-9 absorbs floating-point error in the
        // conversion.
        assertEquals(0.9144, Double.parseDouble(mChanges.get(0).substring(mChanges.get(0).indexOf("->") + 2)), 1e-9);
        // The label shows the new value back in the user's units.
        assertEquals("3.00 ft", value.getText().toString());
    }

    @Test
    public void valueSetByCodeIsReportedOnlyWhenItChanges() {
        // Adding the row with its initial value reports nothing; setting that same value again
        // reports nothing either, and only the differing value yields a change.
        mFragment.addOptionWithEditableTextValue(2, true, true, "E-mail", "a@example.org", null, 0, 6);
        mFragment.setOptionValue(2, "a@example.org");
        mFragment.setOptionValue(2, "b@example.org");

        assertEquals(1, mChanges.size());
        assertEquals("2:a@example.org->b@example.org", mChanges.get(0));
    }
}
