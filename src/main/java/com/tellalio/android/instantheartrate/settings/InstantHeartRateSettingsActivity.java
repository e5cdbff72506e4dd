/*
 * Lets the user edit a profile's general and heart-rate settings through two SettingsFragment
 * panels, while InstantHeartRateSettingsHelper holds the profile being edited. onCreate takes the
 * profile from the intent or saved state, falling back to the stored default or a new empty
 * profile, and build() then has the helper fill both panels. While the activity is resumed it
 * listens to option changes in both panels. It passes each change to the helper and refreshes the
 * rows that depend on it, and the listener is removed in onDestroy. The done button returns the
 * edited profile as the result. When the default profile is being edited, it is also stored and a
 * UserProfileSyncService update is started.
 */
package com.tellalio.android.instantheartrate.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.InstantHeartRateSettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.InstantHeartRateFragment;
import com.tellalio.android.instantheartrate.view.AppParams;

import junit.framework.Assert;

public class InstantHeartRateSettingsActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener {

    private static final String LOG_TAG = InstantHeartRateSettingsActivity.class.getSimpleName();

    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed"; //whether the default profile is being edited

    private CenteredCustomFontView mDoneActionView;
    private ViewSwitcher mProgressSettingsSwitcher;

    private InstantHeartRateSettingsHelper mSettingsHelper;
    private TintDrawableHelper mTintDrawableHelper;

    private boolean mUsesDefaultProfile; //whether the default profile is being edited
    private ScrollView scrollView;

    /**
     * The profile must reach the helper before build() runs, because build() has the helper add
     * rows built from that profile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heartrate_settings);

        mTintDrawableHelper = new TintDrawableHelper(this);
        mSettingsHelper = new InstantHeartRateSettingsHelper(this);

        UserProfile userProfile = null;
        if (savedInstanceState == null) {
            // The same extra key is used for the incoming profile, the saved state and the
            // returned result.
            userProfile = getIntent().getParcelableExtra("SubSettingsActivity:UserProfile");
        } else {
            userProfile = savedInstanceState.getParcelable("SubSettingsActivity:UserProfile");
            // The flag is restored only on recreation. On a fresh start it is set only by the null
            // fallback below.
            mUsesDefaultProfile = savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);
        }
        // The fallback goes first to the stored default, then to a new UserProfile when no default
        // exists. Either way mUsesDefaultProfile becomes true, so edits are written back as the
        // default profile.
        if (userProfile == null) {
            userProfile = UserProfile.getDefaultUserProfile();
            if (userProfile == null) {
                userProfile = new UserProfile();
            }
            mUsesDefaultProfile = true;
        }
        // The fallbacks above make this hold on every path.
        Assert.assertNotNull("User profile cannot be null at this point!", userProfile);
        mSettingsHelper.setUserProfile(userProfile);

        mProgressSettingsSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_progress_settings);

        mDoneActionView = (CenteredCustomFontView) findViewById(R.id.toolbar_done);
        if (mDoneActionView != null) {
            mDoneActionView.setVisibility(View.VISIBLE);
            mDoneActionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If the helper has no profile, the activity finishes without setting a
                    // result, so the caller sees RESULT_CANCELED.
                    Intent result = new Intent();
                    UserProfile userProfile = null;
                    if (mSettingsHelper != null) {
                        userProfile = mSettingsHelper.getUserProfile();
                    }
                    if (userProfile != null) {
                        result.putExtra("SubSettingsActivity:UserProfile", (Parcelable) userProfile);
                        setResult(RESULT_OK, result);
                        // onDestroy repeats this store-and-sync when the flag is set, so a done
                        // tap on the default profile starts the Update action twice.
                        if (mUsesDefaultProfile) {
                            UserProfile.setDefaultUserProfile(userProfile);
                            Intent saveProfileIntent = new Intent(InstantHeartRateSettingsActivity.this, UserProfileSyncService.class);
                            saveProfileIntent.putExtra("Action", "Update");
                            startService(saveProfileIntent);
                        }
                    }
                    finish();
                }
            });
        }

        // Setup our main toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        // Set our action bar reference
        setSupportActionBar(toolbar);

        mTintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        mTintDrawableHelper.setupStatusBarBackgroundFromTheme(this);

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_text_view_title);
        titleTextView.setTextColor(mTintDrawableHelper.getToolbarColorStateList());

        mDoneActionView.setTextColor(mTintDrawableHelper.getToolbarColorStateList());

        // The stock back arrow from the support library is tinted with the toolbar colors, like
        // the title and the done view.
        Drawable navigationIcon = mTintDrawableHelper.getToolbarDrawable(android.support.design.R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        toolbar.setNavigationIcon(navigationIcon);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // build() runs after the helper has its profile and after the toolbar is set up.
        build();
        scrollView = (ScrollView) findViewById(R.id.container_settings_options);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the helper's current, edited profile, so changes made before a recreation are
        // kept.
        UserProfile userProfile = mSettingsHelper.getUserProfile();
        if (userProfile != null) {
            outState.putParcelable("SubSettingsActivity:UserProfile", userProfile);
        }

        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE,  mUsesDefaultProfile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is detached first because mSettingsHelper is nulled below, and a later
        // option change would otherwise call into a null helper.
        setOnOptionValueChangeListenerToFragments(null);
        //saving default user profile
        if (mUsesDefaultProfile) {
            UserProfile userProfile = null;
            if (mSettingsHelper != null) {
                userProfile = mSettingsHelper.getUserProfile();
            }
            if (userProfile != null) {
                UserProfile.setDefaultUserProfile(userProfile);
                Intent saveProfileIntent = new Intent(InstantHeartRateSettingsActivity.this, UserProfileSyncService.class);
                saveProfileIntent.putExtra("Action", "Update");
                startService(saveProfileIntent);
            }
        }
        // The done click handler checks for this null before reading the profile.
        mSettingsHelper = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached on every resume. onPause does not detach it, so it stays set
        // until onDestroy.
        setOnOptionValueChangeListenerToFragments(this);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity by default, and the toolbar's navigation
        // arrow also comes through here. The hb object is then stopped when
        // AppParams.manualClickStatus is set. Otherwise it is started only if it is not already
        // running.
        super.onBackPressed();
        if (InstantHeartRateFragment.hb != null) {
            if (AppParams.manualClickStatus) {
                InstantHeartRateFragment.hb.stop();
            } else if (!InstantHeartRateFragment.hb.isRunning()) {
                InstantHeartRateFragment.hb.start();
            }
        }
    }

    /**
     * The general panel gets the auto-stop row, and the heart-rate panel gets resting, maximum and
     * age rows. A panel missing from the layout is skipped.
     */
    protected void build() {

        SettingsFragment generalSetting = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_general);
        if (generalSetting != null) {
            mSettingsHelper.addAutoStopValue(generalSetting);
        }

        // Heart rate
        SettingsFragment heartrateSettings = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_heartrate);

        if (heartrateSettings != null) {
            mSettingsHelper.addRestingHeartRate(heartrateSettings);
            mSettingsHelper.addMaximumHeartRate(heartrateSettings);
            mSettingsHelper.addAgeValue(heartrateSettings);
        }
    }

    /**
     * A fragment id not found in the layout is ignored, so either panel may be absent.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(optionFragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        //setting change listeners to every options fragment

        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_heartrate, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_settings_general, listener);

    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {
        mSettingsHelper.onOptionValueChanged(fragment,optionId,from,to);
        switch (optionId) {
            case 22:
                updateAgeSwitcher();
                break;
            case 23:
                updateAgeSwitcher();
                break;
            //that's case for heartrate zone measurements
            case 67:
                updateHeartRateZone();
                break;
        }
    }


    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        return false;
    }

    /**
     * Rebuilds only the resting and maximum rows, leaving the age row as it is.
     */
    private void updateHeartRateZone() {
        SettingsFragment heartrateSettings = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_heartrate);
        if (heartrateSettings != null) {
            mSettingsHelper.addRestingHeartRate(heartrateSettings);
            mSettingsHelper.addMaximumHeartRate(heartrateSettings);
        }
    }

    /**
     * Uses the addAgeValue overload with false, unlike build(), which calls the one-argument form.
     */
    private void updateAgeSwitcher() {
        SettingsFragment heartrateSettings = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_heartrate);
        if (heartrateSettings != null) {
            mSettingsHelper.addAgeValue(heartrateSettings, false);
        }
    }

}
