/*
 * Hosts the instant heart-rate settings screen: it retrieves a user profile into an
 * InstantHeartRateSettingsHelper while a loading dialog blocks input, then fills a general and a
 * heart-rate settings fragment with rows. onRetrieved wires the Done button, populates both
 * fragments and dismisses the dialog. Option edits flow through onOptionValueChanged to the
 * helper, and a few options trigger row rebuilds. Leaving with back starts or stops the shared
 * heart-rate monitor held statically by InstantHeartRateFragment.
 */
package com.tellalio.android.argus.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.InstantHeartRateFragment;
import com.tellalio.android.instantheartrate.view.AppParams;

public class InstantHeartRateSettingsActivity extends AppCompatActivity
        implements OptionsFragment.OnOptionValueChangeListener,
        UserProfileRetriever.UserRetrieveListener {

    /**
     * Key under which the retriever saves its default-profile flag in onSaveInstanceState.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    private InstantHeartRateSettingsHelper mSettingsHelper;

    private UserProfileRetriever mUserProfileRetriever;

    /**
     * Shown in onCreate and kept up until the profile arrives.
     */
    private ProgressDialog mProgressDialog;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_heartrate_settings);
        mSettingsHelper = new InstantHeartRateSettingsHelper(this);

        final String key = "SubSettingsActivity:UserProfile";

        // Unlike the calories screen, this retriever is given the settings helper directly.
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        // Saved state and the launching intent are both read under the key that
        // onSaveInstanceState writes, and they are listed ahead of the logged and not-logged
        // sources.
        mUserProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, key),
                UserProfileSources.from(getIntent(), key),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

        // The dialog is indeterminate and not cancelable; onRetrieved dismisses it, or onDestroy
        // if the screen goes first.
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.loading), true, false);
        mProgressDialog.show();

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);

        // Done is visible at once but gets its click listener only in onRetrieved, so taps before
        // loading do nothing.
        CenteredCustomFontView doneActionView = (CenteredCustomFontView)
                findViewById(R.id.toolbar_done);
        if(doneActionView != null) {
            doneActionView.setVisibility(View.VISIBLE);
            doneActionView.setTextColor(tintDrawableHelper.getToolbarColorStateList());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        setSupportActionBar(toolbar);
        tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);
        TextView title = (TextView) findViewById(R.id.toolbar_text_view_title);
        title.setTextColor(tintDrawableHelper.getToolbarColorStateList());

        //Needed so the back button can be tinted.
        Drawable drawable = tintDrawableHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationIcon(drawable);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists through the retriever under the same profile key that onCreate reads back,
        // together with the default-profile key.
        mUserProfileRetriever.saveTo(outState,
                "SubSettingsActivity:UserProfile",
                SAVED_INSTANCE_USES_DEFAULT_PROFILE);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        setOnOptionValueChangeListenerToFragments(null);
        // Dismisses the dialog if the activity is destroyed before onRetrieved has done so.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mSettingsHelper = null;
        mUserProfileRetriever = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are attached on every resume and detached only in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super.onBackPressed, the static monitor, if it exists, is stopped when
        // AppParams.manualClickStatus is set, and otherwise it is started only if it is not
        // already running.
        if (InstantHeartRateFragment.hb != null) {
            //Start or Stop the Instant HeartRate Feature
            if (AppParams.manualClickStatus) {
                InstantHeartRateFragment.hb.stop();
            } else {
                if (!InstantHeartRateFragment.hb.isRunning()) {
                    InstantHeartRateFragment.hb.start();
                }
            }
        }
    }

    /**
     * Called once the profile is loaded. Rows go into the general fragment (auto stop, beep) and
     * the heart-rate fragment (resting, maximum, age), each only if that fragment is present.
     */
    private void populateSettingsList() {

        SettingsFragment generalSettingsFragment = findFragmentById(R.id.fragment_settings_general);
        if(generalSettingsFragment != null) {

            mSettingsHelper.addAutoStopValue(generalSettingsFragment);
            mSettingsHelper.addBeepWithPulse(generalSettingsFragment);
        }

        SettingsFragment heartrateSettingsFragment = findFragmentById(
                R.id.fragment_settings_heartrate);
        if(heartrateSettingsFragment != null) {
            //RESTING HEARTRATE
            mSettingsHelper.addRestingHeartRate(heartrateSettingsFragment);
            mSettingsHelper.addMaximumHeartRate(heartrateSettingsFragment);
            mSettingsHelper.addAgeValue(heartrateSettingsFragment);
        }
    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int id,
                                                                OptionsFragment.OnOptionValueChangeListener listener) {

        OptionsFragment optionsFragment = findFragmentById(id);
        if(optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(
                R.id.fragment_settings_heartrate, listener);
        setOnOptionValueChangeListenerToFragmentWithId(
                R.id.fragment_settings_general, listener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object old, Object newVal) {
        // The helper applies every change first. Options 22 and 23 then rebuild the age row, and
        // 67 rebuilds the resting and maximum rows; any other ID needs nothing more.
        mSettingsHelper.onOptionValueChanged(optionsFragment, optionId, old, newVal);
        switch (optionId) {
            case 22:
            case 23: {
                updateAgeSwitcher();
            }
            break;
            case 67: {
                updateHeartRateZone();
            }
            break;
        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment, int id, Uri uri) {
        // No option here launches a URI; false is returned for every request.
        return false;
    }

    private void updateHeartRateZone() {
        SettingsFragment heartrateSettingsFragment = findFragmentById(
                R.id.fragment_settings_heartrate);
        if(heartrateSettingsFragment != null) {
            mSettingsHelper.addRestingHeartRate(heartrateSettingsFragment);
            mSettingsHelper.addMaximumHeartRate(heartrateSettingsFragment);
        }
    }

    private void updateAgeSwitcher() {
        SettingsFragment heartrateSettingsFragment = findFragmentById(
                R.id.fragment_settings_heartrate);
        if(heartrateSettingsFragment != null) {

            // Clears the profile's based-on-age flag, then rebuilds the age row with the flag the
            // profile now reports. This needs a non-null profile from the helper.
            mSettingsHelper.getUserProfile().setBasedOnAgeEnabled(false);

            mSettingsHelper.addAgeValue(
                    heartrateSettingsFragment,
                    mSettingsHelper.getUserProfile().isBasedOnAgeEnabled());
        }
    }

    /**
     * Unchecked cast: the caller's target type decides T, so a fragment of another class fails
     * with ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findFragmentById(int id) {
        return (T)getSupportFragmentManager().findFragmentById(id);
    }

    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {
        // A retrieval that finishes after the screen is gone or finishing is ignored; onDestroy
        // then dismisses the dialog.
        if(ContextUtils.isGoneOrFinishing(this)) {
            return;
        }

        CenteredCustomFontView doneActionView = (CenteredCustomFontView)
                findViewById(R.id.toolbar_done);
        doneActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent().putExtra(
                        "SubSettingsActivity:UserProfile",
                        (Parcelable) mSettingsHelper.getUserProfile());
                // Without a profile the intent is dropped and finish() returns the default result;
                // with one, the result is set and the retriever is asked to save the profile.
                if(mUserProfileRetriever.hasUserProfile()) {
                    setResult(RESULT_OK, intent);
                    mUserProfileRetriever.trySaveProfile(InstantHeartRateSettingsActivity.this);
                }
                finish();
            }
        });
        // Rows are built before the dialog is dismissed, so the screen appears already populated.
        populateSettingsList();
        mProgressDialog.dismiss();
    }
}
