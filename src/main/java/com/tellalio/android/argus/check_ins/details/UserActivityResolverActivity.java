/*
 * Receives an activity definition and a user profile through the intent, and finishes at once when
 * the definition or its value list is missing. Otherwise it builds a SettingsFragment with one
 * number row per WEIGHT or NUMBER value definition, keyed by the definition's index. Weight rows
 * are prefilled from the profile and shown through the profile's unit converter. Edits go into
 * mValues, which survives recreation. Saving writes each non-null value into a new check-in under
 * its definition's tag. It sends an insert to CheckInsSyncService only when at least one value is
 * set, and closes the screen either way.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs the number values of an activity by hand (e.g. the weight, from the settings), shown in the
 * profile's units, and saves them as a new check-in through the sync service; the screen it was
 * opened from reads them back from there.
 */
public class UserActivityResolverActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener {

    private static final String LOG_TAG = UserActivityResolverActivity.class.getSimpleName();

    public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
    public static final String EXTRA_USER_PROFILE_KEY = "USER PROFILE";
    private static final String SAVED_INSTANCE_VALUES = "VALUES";

    private ActivityDefinition mActivityDefinition;
    /**
     * Maps a value-definition index to its edited value. Rows are rebuilt from it with a cast to
     * Double. Only WEIGHT and NUMBER rows ever get an entry.
     */
    private HashMap<Integer, Object> mValues = new HashMap<>();

    /**
     * Opens the log form of the activity from the option row that shows its value.
     */
    public static void start(Activity activity, ActivityDefinition activityDefinition, OptionsFragment optionsFragment,
                             UserProfile userProfile) {
        Intent intent = new Intent(activity, UserActivityResolverActivity.class);
        // The casts select the Parcelable overload of putExtra, which matches getParcelableExtra
        // in onCreate.
        intent.putExtra(EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) activityDefinition);
        intent.putExtra(EXTRA_USER_PROFILE_KEY, (Parcelable) userProfile);
        optionsFragment.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityDefinition = getIntent().getParcelableExtra(EXTRA_ACTIVITY_DEFINITION_KEY);
        // Both are needed: the rows come from the value list, and save maps the indices back to
        // tags.
        if (mActivityDefinition == null || mActivityDefinition.getValueDefinitions() == null) {
            Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
            finish();
            return;
        }
        UserProfile userProfile = getIntent().getParcelableExtra(EXTRA_USER_PROFILE_KEY);
        if (userProfile == null) {
            // An empty profile still yields a weight default and units through getWeightOrDefault
            // and getUnitsOrDefault.
            userProfile = new UserProfile();
        }
        setTitle(mActivityDefinition.getTitle());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        // The fixed id lets findFragmentById find a fragment the manager restored after
        // recreation.
        container.setId(R.id.container_user_activity_values);
        content.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button saveButton = new Button(this);
        saveButton.setText(R.string.layout_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        content.addView(saveButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(content);

        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container_user_activity_values);
        // After recreation the restored fragment is reused, so a second one is added only on first
        // launch. commitNow attaches it synchronously, so rows can be added right below.
        if (fragment == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container_user_activity_values, fragment).commitNow();
        }
        if (savedInstanceState != null) {
            // The restored map replaces the empty one before the loop, so the rows show the user's
            // edits.
            mValues = (HashMap<Integer, Object>) savedInstanceState.getSerializable(SAVED_INSTANCE_VALUES);
        }
        List<ValueDefinition> valueDefinitions = mActivityDefinition.getValueDefinitions();
        for (int i = 0; i < valueDefinitions.size(); i++) {
            ValueDefinition valueDefinition = valueDefinitions.get(i);
            boolean isWeight = valueDefinition.getValueType() == ValueDefinition.ValueType.WEIGHT;
            // DATETIME, DURATION and other types get no row, so they are never saved from this
            // screen.
            if (!isWeight && valueDefinition.getValueType() != ValueDefinition.ValueType.NUMBER) {
                continue;
            }
            if (savedInstanceState == null && isWeight) {
                // Prefilled only on first creation. After a restore, the user's value wins over
                // the profile weight, even a cleared (null) one.
                mValues.put(i, userProfile.getWeight());
            }
            int fractionDigits = valueDefinition.getFractionDigitsCount();
            // A weight row defaults to the profile weight or its default and passes through the
            // weight converter for the profile's units. A number row starts at the definition
            // minimum. The step argument is 10^fractionDigits, e.g. 10 for one digit, or 0 when
            // there are no fraction digits.
            fragment.addOptionWithNumberValue(i, true, valueDefinition.getTag(), (Double) mValues.get(i),
                    isWeight ? userProfile.getWeightOrDefault() : valueDefinition.getMinimumValue(),
                    valueDefinition.getMinimumValue(), valueDefinition.getMaximumValue(),
                    fractionDigits > 0 ? (int) Math.pow(10, fractionDigits) : 0, null,
                    isWeight ? ConvertersUtils.getWeightConverter(userProfile.getUnitsOrDefault()) : null, null, null);
        }
        fragment.setOnOptionValueChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_INSTANCE_VALUES, mValues);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object oldValue, Object newValue) {
        // The option id is the definition index set in onCreate, which lets save look up the tag.
        mValues.put(optionId, newValue);
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        return false;
    }

    private void save() {
        CheckIn checkIn = APIObjectUtils.createCheckInWithCurrentUserId(mActivityDefinition);
        List<ValueDefinition> valueDefinitions = mActivityDefinition.getValueDefinitions();
        boolean hasValue = false;
        for (Map.Entry<Integer, Object> value : mValues.entrySet()) {
            if (value.getValue() != null) {
                // The key is a definition index, so entry 0 is stored under the first definition's
                // tag.
                checkIn.setProperty(valueDefinitions.get(value.getKey()).getTag(), value.getValue());
                hasValue = true;
            }
        }
        // When the map is empty or all its values are null, nothing is sent; the screen still
        // closes.
        if (hasValue) {
            Intent intent = new Intent(this, CheckInsSyncService.class);
            intent.putExtra("ACTION TYPE", "INSERT");
            intent.putExtra("CHECK IN", checkIn);
            startService(intent);
        }
        finish();
    }
}
