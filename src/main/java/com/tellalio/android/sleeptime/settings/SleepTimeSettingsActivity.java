/*
 * Shows the sleep-time options for a user profile and returns the edited profile. Once the
 * retriever finds a profile, onRetrieved adds the option rows to the layout's settings fragment
 * and routes their changes through SettingsHelper. The profile outlives recreation through the
 * saved instance state under the same key. The back and up actions both save the profile and
 * report it to the caller before the screen closes.
 */
package com.tellalio.android.sleeptime.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.sleeptime.R;

/**
 * Sleep-time settings: alarm sound, wake-up window, snooze and its duration, vibration. They live in
 * the user profile, where the clock's start handler reads them; leaving the screen saves them and
 * returns the profile under "SubSettingsActivity:UserProfile".
 */
public class SleepTimeSettingsActivity extends AppCompatActivity
        implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * One key serves the incoming intent extra, the saved instance state and the result intent.
     */
    private static final String EXTRA_USER_PROFILE = "SubSettingsActivity:UserProfile";

    private SettingsHelper mSettingsHelper;
    private UserProfileRetriever mUserProfileRetriever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleeptime_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_main));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSettingsHelper = new SettingsHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // The sources are passed in this order: the saved state, the starting intent, then the
        // logged-in and not-logged-in sources.
        mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, EXTRA_USER_PROFILE),
                UserProfileSources.from(getIntent(), EXTRA_USER_PROFILE),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUserProfileRetriever.saveTo(outState, EXTRA_USER_PROFILE, "DefaultUserProfileUsed");
    }

    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {
        // The profile can arrive after the activity has started finishing, and then no options are
        // added.
        if (ContextUtils.isGoneOrFinishing(this)) {
            return;
        }
        // The fragment comes from the layout and is expected to be a SettingsFragment.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_sleeptime);
        mSettingsHelper.addRingtone(fragment);
        mSettingsHelper.addWakeUpPhase(fragment);
        mSettingsHelper.addSnoozeValue(fragment);
        mSettingsHelper.addDurationPhase(fragment);
        mSettingsHelper.addVibrateValue(fragment);
        // The listener is attached only after all the options have been added.
        fragment.setOnOptionValueChangeListener(this);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object oldValue, Object newValue) {
        mSettingsHelper.onOptionValueChanged(optionsFragment, optionId, oldValue, newValue);
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment, int optionId, Uri uri) {
        // Returning false means this screen opens no URIs itself.
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it saves and returns the profile the same
        // way.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The result is set only when a profile was retrieved, and before super.onBackPressed
        // finishes the activity, so the caller receives it.
        if (mUserProfileRetriever.hasUserProfile()) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_PROFILE, (Parcelable) mSettingsHelper.getUserProfile()));
            mUserProfileRetriever.trySaveProfile(this);
        }
        super.onBackPressed();
    }
}
