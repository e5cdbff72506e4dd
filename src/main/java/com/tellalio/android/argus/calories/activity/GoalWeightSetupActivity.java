/*
 * Sets up a weight goal: the user edits their current and desired body weight, and the desired
 * weight is kept in the private "Calories_Weight" preferences under "calorie_gain_lose_weight",
 * where 0 means no value stored yet. onCreate shows a progress dialog and starts a profile
 * retrieval. onRetrieved stores the profile, reads the intent extras and units, fills both option
 * fragments and binds CheckInsSyncService, whose connection callback refreshes the weight from the
 * service, or loads the profile from the API if the settings helper has none. Edits arrive through
 * onOptionValueChanged. The Next button compares the two weights to pick the next setup screen and
 * saves the goal.
 */
package com.tellalio.android.argus.calories.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.fragment.OnBoardingFragment;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.goals.GoalSettingFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Allows to set up weight goals to calculate calories per week
 */
public class GoalWeightSetupActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {


    /**
     * Option ids given to the onboarding fragments and matched again in onOptionValueChanged: 257
     * is the desired weight and 513 the current weight.
     */
    public static final int OPTION_ID_CHANGE_CALORIES_WEIGHT = 257;
    public static final int OPTION_ID_PERSONAL_WEIGHT_CALORIES = 513;
    private static final String LOG_TAG = GoalWeightSetupActivity.class.getSimpleName();
    private SettingsHelper mSettingsHelper;
    private UserProfileRetriever mUserProfileRetriever;
    private UserProfile mTemporaryUserProfile;
    private SharedPreferences mSharedPreferences;
    private FillingView mToolbar;
    private UnitsType unitsType;
    /**
     * Desired weight, shared by onCreate, onRetrieved and the Next handler; addWeightCalories and
     * addWeight declare locals with the same name that hide this field.
     */
    private Float weightValue;
    private boolean openedFromGoals = false;
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    private boolean isEditMode = false;
    /**
     * Set to true just before bindService in onRetrieved; onDestroy unbinds only when it is true.
     */
    private boolean mServiceBound = false;
    /**
     * Assigned only in onRetrieved; populateValues, the Next handler and the option callbacks all
     * read it.
     */
    @NonNull
    private UserProfile mUserProfile;
    /**
     * Bound in onRetrieved; on connect it either refreshes the shown weights from the sync service
     * or fetches the profile first.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;
            // If the settings helper already holds a profile, its weight is updated from the
            // service, the options are refilled and the progress dialog is closed; otherwise the
            // else branch requests the profile from the API.
            if(mSettingsHelper.getUserProfile() != null){
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                populateValues();
                DialogUtils.clearDialog();
            }
            else{
                API.getInstance().asyncCallRequest(
                        new UserProfileRequest(),
                        new API.OnAPIAsyncResponse<UserProfile>() {
                            @Override
                            public void onAPIRequestSuccess(final APIRequest<UserProfile> request, @Nullable final UserProfile response) {
                                // The API answers asynchronously, so the activity may already be
                                // finishing; in that case nothing is touched.
                                if( ! ContextUtils.isNotFinishing(GoalWeightSetupActivity.this) ){
                                    return;
                                }

                                if (response != null) {
                                    // Set logged user profile
                                    UserProfileManager.setLoggedUserProfile(response);
                                    mSettingsHelper.setUserProfile(response);

                                    // The binder is checked again here because this runs later, on
                                    // the API callback, rather than inside onServiceConnected.
                                    CheckInsSyncService service = mCheckInsSyncServiceBinder != null ? mCheckInsSyncServiceBinder.getService() : null;
                                    if (service != null)
                                        mSettingsHelper.updateProfileWeight(service);
                                    populateValues();
                                    DialogUtils.clearDialog();
                                } else {
                                    // Without a user profile the goal cannot be set up
                                    ToastUtils.makeInfoToast(GoalWeightSetupActivity.this, "Could not load user profile!", Toast.LENGTH_LONG).show();
                                    // The screen cannot work without a profile, so it closes after
                                    // the toast.
                                    finish();
                                }
                            }

                            @Override
                            public void onAPIRequestFailure(final APIRequest<UserProfile> request, final APIException exception) {
                                if( ! ContextUtils.isNotFinishing(GoalWeightSetupActivity.this) ){
                                    return;
                                }

                                Log.w(LOG_TAG, "Error occurred while trying to obtain user profile from the API", exception);
                                // Error reporting is left to the resolver; the activity then
                                // closes and the progress dialog opened in onCreate is dismissed.
                                ExceptionHandlerResolver.resolveApiFailure(GoalWeightSetupActivity.this, request, exception, null);
                                finish();
                                DialogUtils.clearDialog();
                            }
                        });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The two flags are read back from the extras in onRetrieved. FLAG_ACTIVITY_NEW_TASK lets a
     * caller start this screen from a Context that is not an activity.
     */
    public static void start(Context context, Boolean isInEditMode, Boolean openedFromGoals) {
        Intent intent = new Intent(context, GoalWeightSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, openedFromGoals);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_goal_setup1);
        // Dismissed again by onRetrieved, or by the service and API callbacks once values are
        // shown or loading fails.
        DialogUtils.showDialog(this);
        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);

        TextView titleText = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();
        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(ContextCompat.getColor(GoalWeightSetupActivity.this, R.color.calories_color));
        ColorUtils.setStatusBarColor(GoalWeightSetupActivity.this, ContextCompat.getColor(GoalWeightSetupActivity.this, R.color.calories_statusbar_color), ContextCompat.getColor(GoalWeightSetupActivity.this, R.color.calories_color));
        titleText.setText(getResources().getString(R.string.goal_setup));

        mSettingsHelper = new SettingsHelper(this);
        // Create user profile retriever
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);

        // Schedule retrieve request
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);
        // Default 0 marks "no desired weight stored"; onRetrieved replaces 0 with the profile
        // weight.
        weightValue = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
        Button nextSetUp = (Button) findViewById(R.id.setup_next);
        nextSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A current weight of null or 0 blocks navigation and shows the confirm-weight
                // alert instead.
                if (mUserProfile.getWeight() != null && mUserProfile.getWeight() != 0) {
                    //we save inserted weight to the prefs
                    if (weightValue > 0 && mSharedPreferences.getFloat("calorie_gain_lose_weight", 0) == 0) {
                        mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", weightValue).apply();
                    } else {//we get the weight from the prefs
                        weightValue = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
                    }
                    // Both weights go through this format (US locale, no grouping, at most one
                    // decimal), so Float.valueOf always sees '.' and the comparison ignores
                    // differences below a tenth: 80.04 and 80.0 both format as "80" and count as
                    // equal.
                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                    nf.setGroupingUsed(false);
                    nf.setMaximumFractionDigits(1);
                    //user current weight:
                    Float userWeight = Float.valueOf(nf.format(mUserProfile.getWeight().floatValue()));
                    //user desired weight:
                    weightValue = Float.valueOf(nf.format(weightValue));
                    //compare if current weight is the same than desired weight (cannot lose zero lbs)
                    if ((Float.compare(weightValue, userWeight) == 0)) {  //directly navigate to the next input

                        // No weight change means no weekly calorie change, so "calories_per_week"
                        // is set to 0 and the time step is skipped in favour of the level setup.
                        mSharedPreferences.edit().putFloat("calories_per_week", 0).apply();
                        GoalLevelSetupActivity.start(GoalWeightSetupActivity.this, isEditMode, openedFromGoals);
                    } else {//navigate to goal time setup
                        // A different target goes to time setup, which receives the current weight
                        // as a string.
                        GoalTimeSetupActivity.start(GoalWeightSetupActivity.this, isEditMode, mUserProfile.getWeight().toString(), openedFromGoals);
                    }

                    // The goal is saved after the next activity is started, with the rounded
                    // desired weight and the "weight" activity definition.
                    ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType("weight", null);

                    GoalSettingFragment.save((double) weightValue, activityDefinition, false, mUserProfile);
                } else {
                    //inform user, weight has not been introduced
                    DialogUtils.showAlertDialog(getString(R.string.confirm_body_weight), GoalWeightSetupActivity.this);

                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnOptionValueChangeListenerToFragments(this);
    }

    /**
     * Shows the left-arrow icon glyph in the toolbar; tapping it only finishes this activity.
     */
    private void initBackArrow() {
        CenteredCustomFontView mCenteredCustomFontViewLeftArrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        mCenteredCustomFontViewLeftArrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());

        mCenteredCustomFontViewLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 10001 is passed on to this activity's caller and this screen closes
        // too, so a chain of setup screens can unwind together; the request code is not checked.
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Remove on option value change listeners of fragments
        setOnOptionValueChangeListenerToFragments(null);

        // Unbinds only if onRetrieved actually bound; the connection is then dropped so it is not
        // reused.
        if(mServiceConnection != null && mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        mServiceConnection = null;

        // Release user profile retriever
        mUserProfileRetriever = null;

        mSettingsHelper = null;

        super.onDestroy();
    }

    /**
     * Loads values to the options
     */
    private void populateValues() {
        // Both fragments are looked up by their layout ids; each is filled only if found.
        OnBoardingFragment currentWeightFragment = (OnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_weight);
        OnBoardingFragment expectedWeightFragment = (OnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_new_weight);

        if (currentWeightFragment != null) {
            addWeightCalories(currentWeightFragment);

        }
        if (expectedWeightFragment != null) {
            addWeight(expectedWeightFragment);

        }

    }

    private void setOnOptionValueChangeListenerToFragmentWithId(int optionFragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        // Set options fragment
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(optionFragmentId);
        if (optionsFragment != null) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }

    }

    /**
     * Sets listener to listen options changes
     */
    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_weight, listener);
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_new_weight, listener);
    }

    /**
     * Allow to update user current weight
     *
     * @param settingsFragment fragment the option is added to
     */
    private void addWeightCalories(OnBoardingFragment settingsFragment) {
        // Current weight from the profile (or its default). The option range is 0 to 398 with
        // default 40 and one fraction digit, and the converter chosen from unitsType controls how
        // the value is shown.
        Double weightValue = mUserProfile.getWeightOrDefault();
        double defaultWeightMetricsValue = 40;
        double minWeightMetricsValue = 0;
        double maxWeightMetricsValue = 398;
        int maxFractionDigits = 1;

        UnitsConverter weightConverter = ConvertersUtils.getWeightConverter(unitsType);

        settingsFragment.addOptionWithNumberValueCalories(
                GoalWeightSetupActivity.OPTION_ID_PERSONAL_WEIGHT_CALORIES, true, true,
                getString(R.string.activity_settings_option_weight_title), weightValue,
                defaultWeightMetricsValue,
                minWeightMetricsValue,
                maxWeightMetricsValue,
                ViewUtils.fractionDigitsToFractionRange(maxFractionDigits), null, weightConverter,
                null, null, false);


    }

    /**
     * Allows to update desired weight
     *
     * @param settingsFragment fragment the option is added to
     */
    private void addWeight(OnBoardingFragment settingsFragment) {
        // Desired weight comes from the preferences first, then the profile weight, then 0 when
        // the profile has none.
        Float weightValue = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
        if (weightValue == 0) {
            weightValue = mUserProfile.getWeight() != null ? mUserProfile.getWeight().floatValue() : 0;
        }
        UnitsConverter weightConverter = ConvertersUtils.getWeightConverter(unitsType);

        double defaultWeightMetricsValue = 40;
        double minWeightMetricsValue = 0;
        double maxWeightMetricsValue = 398;
        int maxFractionDigits = 1;

        settingsFragment.addOptionWithNumberValueCalories(
                GoalWeightSetupActivity.OPTION_ID_CHANGE_CALORIES_WEIGHT, true, true,
                getString(R.string.activity_settings_option_weight_title), weightValue.doubleValue(),
                defaultWeightMetricsValue,
                minWeightMetricsValue,
                maxWeightMetricsValue,
                ViewUtils.fractionDigitsToFractionRange(maxFractionDigits), null, weightConverter,
                null, null, false);

    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object from, Object to) {

        switch (optionId) {
            case OPTION_ID_PERSONAL_WEIGHT_CALORIES: {
                Double weight = (Double) to;
                // Null-aware change check: a non-null new weight is applied only if it differs
                // from the profile's, and a null one only if the profile still has a weight; the
                // change is also pushed to the logged profile.
                if ((weight != null) ? !weight.equals(mUserProfile.getWeight()) : mUserProfile.getWeight() != null) {
                    // Update user weight
                    mUserProfile.setWeight(weight);
                    UserProfileManager.setLoggedUserProfile(mUserProfile);

                }
                break;
            }
            case OPTION_ID_CHANGE_CALORIES_WEIGHT: {
                Double weight = (Double) to;
                // The desired weight goes straight to the preferences, where the Next handler
                // reads it back.
                mSharedPreferences.edit().putFloat("calorie_gain_lose_weight", weight.floatValue()).apply();
                break;
            }

        }
    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri launchUri) {
        // Let settings helper handle the option
        return mSettingsHelper.onOptionValueLaunchUri(fragment, optionId, launchUri);
    }

    @Override
    public void onRetrieved(@NonNull UserProfile profile) {
        // Results that arrive after the activity is gone or finishing are ignored.
        if( ! ContextUtils.isGoneOrFinishing(this) ) {
            mUserProfile = profile;
            mSettingsHelper.setUserProfile(mUserProfile);
            //use mUserProfile to set calories setup parameters
            if (weightValue == 0) {// get profile's value in case no weight introduced before
                weightValue = mUserProfile.getWeight() != null ? mUserProfile.getWeight().floatValue() : 0;
            }

            Bundle b = getIntent().getExtras();
            if (b != null) {
                isEditMode = b.getBoolean(CaloriesManager.EDIT_MODE_KEY);
                openedFromGoals = b.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
            }

            // Metric is used when either the profile or its units are null; this must be set
            // before populateValues, which passes it to the weight converters.
            unitsType = mUserProfile != null ? (mUserProfile.getUnits() != null ?
                    mUserProfile.getUnits() : UnitsType.METRIC) : UnitsType.METRIC;
            populateValues();
            DialogUtils.clearDialog();
            // The flag is raised before bindService so onDestroy knows an unbind is owed.
            mServiceBound = true;
            Intent intent = new Intent(this, CheckInsSyncService.class);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_ABOVE_CLIENT
                    | Context.BIND_IMPORTANT);
        }
    }
}
