/*
 * Hosts a calorie-settings screen that loads a user profile, binds to the check-ins sync service,
 * and then fills one settings fragment with body-measurement rows. Control runs from onCreate to
 * profile retrieval to onRetrieved, which stores the profile in the SettingsHelper and binds the
 * service. onServiceConnected then refreshes the weight from the service, builds the rows and
 * swaps the progress view for the settings. Each option edit goes through onOptionValueChanged,
 * which lets the helper apply it and then recomputes the accuracy label and the Done button's
 * visibility. Done returns the edited profile as the activity result and, for a default profile,
 * also makes it the logged profile and starts a sync.
 */
package com.tellalio.android.argus.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class CaloriesSettingsActivity
        extends AppCompatActivity
        implements OptionsFragment.OnOptionValueChangeListener,
        UserProfileRetriever.UserRetrieveListener {
    
    private static final String LOG_TAG = "CaloriesSettingsActivity";

    /**
     * Bundle key for mUsesDefaultProfile, written in onSaveInstanceState and read back in onCreate
     * so the flag survives recreation.
     */
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";

    private SettingsHelper mSettingsHelper;

    /**
     * Child 0 is shown while loading, as set in onCreate; child 1 is shown once the service
     * connects and the rows are built.
     */
    private ViewSwitcher mProgressSettingsSwitcher;

    /**
     * Null until onServiceConnected runs, which is why onResume checks it before touching the
     * service.
     */
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;

    private TextView mCaloriesAccuracyTextView;

    private CenteredCustomFontView mDoneActionView;

    /**
     * When true, pressing Done also promotes the edited profile to the logged profile and requests
     * a sync update.
     */
    private boolean mUsesDefaultProfile;

    private UserProfileRetriever mProfileRetriever;

    /**
     * Only the connect callback does work; binding happens in onRetrieved, so the helper already
     * holds the retrieved profile when the weight is updated here.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) iBinder;
            // The weight is refreshed from the service before the accuracy is computed and the
            // rows are built, so both reflect it.
            mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
            updateCaloriesAccuracy();

            build();

            // Reveals the settings only after build() has added the rows; the fade animations set
            // in onCreate apply to this switch.
            mProgressSettingsSwitcher.setDisplayedChild(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calories_settings);
        mSettingsHelper = new SettingsHelper(this);
        // A recreated activity restores the stored value; onRetrieved adds the retriever's source.
        mUsesDefaultProfile = savedInstanceState != null
                && savedInstanceState.getBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, false);

        UserProfileRetriever profileRetriever = new UserProfileRetriever();
        mProfileRetriever = profileRetriever;
        profileRetriever.setRetrieveListener(this);
        String key = "SubSettingsActivity:UserProfile";
        profileRetriever.retrieve(UserProfileSources.from(savedInstanceState, key),
                UserProfileSources.from(getIntent(), key),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(this);

        // Done stays hidden until updateCaloriesAccuracy finds the setup complete.
        mDoneActionView = (CenteredCustomFontView)findViewById(R.id.toolbar_done);
        if(mDoneActionView != null) {
            mDoneActionView.setVisibility(View.INVISIBLE);
            mDoneActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent();

                    UserProfile userProfile = null;
                    if(mSettingsHelper != null) {
                        userProfile = mSettingsHelper.getUserProfile();
                    }
                    // With no profile the activity finishes without setting a result, so the
                    // caller gets the default result.
                    if(userProfile != null) {
                        intent.putExtra("SubSettingsActivity:UserProfile", (Parcelable) userProfile);
                        setResult(RESULT_OK, intent);

                        // Only a profile flagged as default is pushed as the logged profile;
                        // UserProfileSyncService receives an "Update" action extra.
                        if(mUsesDefaultProfile) {
                            UserProfileManager.setLoggedUserProfile(userProfile);
                            Intent serviceIntent = new Intent(
                                    CaloriesSettingsActivity.this, UserProfileSyncService.class);
                            serviceIntent.putExtra("Action", "Update");
                            startService(serviceIntent);
                        }
                    }

                    finish();
                }
            });
        }

        mCaloriesAccuracyTextView = (TextView)findViewById(R.id.text_view_calories_accuracy);

        // Runs before any profile is retrieved, so the label shows 0% here; it is recalculated
        // after the service connects and after each option change.
        updateCaloriesAccuracy();

        TextView title = (TextView) findViewById(R.id.toolbar_text_view_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        mProgressSettingsSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_progress_settings);

        title.setText(R.string.activity_title_calories_settings);
        setSupportActionBar(toolbar);
        tintDrawableHelper.setupToolbarBackgroundFromTheme(toolbar);
        tintDrawableHelper.setupStatusBarBackgroundFromTheme(this);
        title.setTextColor(tintDrawableHelper.getToolbarColorStateList());

        mDoneActionView.setTextColor(tintDrawableHelper.getToolbarColorStateList());

        //Needed so the back button can be tinted.
        Drawable drawable = tintDrawableHelper.getToolbarDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationIcon(drawable);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            onBackPressed();
            }
        });

        // The listener is detached again in onDestroy.
        setOnOptionValueChangeListenerToFragments(this);

        // Shows the loading child first; the 300 ms fades are used when onServiceConnected
        // switches to child 1.
        mProgressSettingsSwitcher.setDisplayedChild(0);
        AlphaAnimation inAnimation   = new AlphaAnimation(0, 1);
        AlphaAnimation outAnimation  = new AlphaAnimation(1, 0);
        inAnimation.setDuration(300);
        outAnimation.setDuration(300);

        mProgressSettingsSwitcher.setInAnimation(inAnimation);
        mProgressSettingsSwitcher.setOutAnimation(outAnimation);
    }

    @Override protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Strip the fragment index bits from the request code
        requestCode = requestCode & 0xffff;

        if(mSettingsHelper != null) {
            mSettingsHelper.onActivityResult(this, requestCode, resultCode, data);
        } else {
            Log.e(LOG_TAG, "SettingsHelper cannot be null at this point!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped until the service is bound; on later resumes the weight is re-read from the
        // service and only the weight row is rebuilt.
        if(mCheckInsSyncServiceBinder != null) {
            mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
            SettingsFragment settingsFragment = (SettingsFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_settings_setup_calories);
            if(settingsFragment != null) {
                mSettingsHelper.addWeight(settingsFragment);
            }
        }
    }

    /**
     * Adds the six profile rows to the calorie fragment in this order, and does nothing if the
     * fragment is absent.
     */
    protected void build() {
        SettingsFragment calorieSettingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_setup_calories);
        if(calorieSettingsFragment != null) {
            mSettingsHelper.addWeight(calorieSettingsFragment);
            mSettingsHelper.addHeight(calorieSettingsFragment);
            mSettingsHelper.addBirthDay(calorieSettingsFragment);
            mSettingsHelper.addGender(calorieSettingsFragment);
            mSettingsHelper.addBodyType(calorieSettingsFragment);
            mSettingsHelper.addUnits(calorieSettingsFragment);
        }
    }

    /**
     * Recomputes accuracy from the helper's profile, using 0 when there is none, and rewrites both
     * the label and the Done button's visibility from it.
     */
    protected void updateCaloriesAccuracy() {
        UserProfile userProfile = null;
        if (mSettingsHelper != null) {
            userProfile = mSettingsHelper.getUserProfile();
        }

        final float accuracy = userProfile != null
                ? userProfile.calculateCaloriesAccuracy() : 0f;
        if(mCaloriesAccuracyTextView != null) {
            CharSequence format = getText(R.string
                    .activity_calories_settings_calories_accuracy_format);

            // The format must contain "%s", and only its last occurrence is replaced. For example,
            // accuracy 0.756 becomes Math.round(75.6) = 76, giving "76%".
            final int startIndex = format.toString().lastIndexOf("%s");
            final int endIndex = startIndex + "%s".length();

            SpannableStringBuilder text = new SpannableStringBuilder(format);
            text.replace(startIndex, endIndex, String.valueOf(Math.round(accuracy * 100f)) + "%");
            mCaloriesAccuracyTextView.setText(text);
        }

        // Done shows only when UserProfile judges this accuracy complete, so an incomplete profile
        // cannot be returned.
        if(mDoneActionView != null) {
            mDoneActionView.setVisibility(
                    UserProfile.isCaloriesSetupCompleteForAccuracy(accuracy)
                            ? View.VISIBLE : View.INVISIBLE
            );
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the profile under the same key that onCreate reads from the saved state lets a
        // recreated activity retrieve the edited profile.
        UserProfile userProfile = mSettingsHelper.getUserProfile();
        if(userProfile != null) {
            outState.putParcelable("SubSettingsActivity:UserProfile", userProfile);
        }
        outState.putBoolean(SAVED_INSTANCE_USES_DEFAULT_PROFILE, mUsesDefaultProfile);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        setOnOptionValueChangeListenerToFragments(null);
        // Unbinds the connection bound in onRetrieved; the helper and views are then nulled, which
        // the null checks in updateCaloriesAccuracy and onActivityResult guard against.
        unbindService(mServiceConnection);
        mSettingsHelper = null;
        mCaloriesAccuracyTextView = null;
        mDoneActionView = null;
    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int id,
        OptionsFragment.OnOptionValueChangeListener listener) {

        OptionsFragment optionsFragment = (OptionsFragment)getSupportFragmentManager()
                .findFragmentById(id);
        if(optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(
                R.id.fragment_settings_setup_calories, listener);
    }

    @Override
    public void onOptionValueChanged(OptionsFragment optionsFragment, int optionId, Object old, Object newVal) {
        // The helper applies the change before the switch, so rebuilt rows and the accuracy read
        // the new value.
        mSettingsHelper.onOptionValueChanged(optionsFragment, optionId, old, newVal);
        switch (optionId) {
            case 16: {
                // For option 16 the value is read as a unit system: null or any nonzero number
                // means METRIC, and 0 means IMPERIAL. For example, old 1 and new 0 give METRIC to
                // IMPERIAL, so the weight and height rows are rebuilt; old null and new 2 are both
                // METRIC, so nothing is rebuilt.
                final UnitsType unitsTypeNew = ((newVal == null) || (((Number)newVal).intValue() != 0))
                        ? UnitsType.METRIC : UnitsType.IMPERIAL;

                final UnitsType unitsTypeOld = ((old == null) || (((Number)old).intValue() != 0))
                        ? UnitsType.METRIC : UnitsType.IMPERIAL;

                if(unitsTypeNew != unitsTypeOld) {
                    rebuildUnits();
                }
                break;
            }
        }
        // Runs for every option, so the label and Done visibility follow each edit.
        updateCaloriesAccuracy();
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment optionsFragment, int id, Uri uri) {
        // URI launches are left entirely to the helper.
        return mSettingsHelper.onOptionValueLaunchUri(optionsFragment, id, uri);
    }

    /**
     * Only the weight and height rows are re-added when the unit system changes.
     */
    private void rebuildUnits() {

        SettingsFragment calorieSettingsFragment =
                (SettingsFragment) getSupportFragmentManager().findFragmentById(
                        R.id.fragment_settings_setup_calories);

        if(calorieSettingsFragment != null) {
            mSettingsHelper.addWeight(calorieSettingsFragment);
            mSettingsHelper.addHeight(calorieSettingsFragment);
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mSettingsHelper.setUserProfile(userProfile);
        // The OR keeps a flag restored from saved state true even when this retrieval reports a
        // non-default source.
        mUsesDefaultProfile = mUsesDefaultProfile || mProfileRetriever.usesDefaultProfile();

        Intent checkInService = new Intent(this, CheckInsSyncService.class);

        // BIND_AUTO_CREATE creates the service if needed, and BIND_IMPORTANT and BIND_ABOVE_CLIENT
        // raise its priority relative to this activity. The rest of setup waits for
        // onServiceConnected.
        int bindingFlags = Context.BIND_IMPORTANT
                | Context.BIND_ABOVE_CLIENT
                | Context.BIND_AUTO_CREATE;

        bindService(checkInService, mServiceConnection,  bindingFlags);
    }
}
