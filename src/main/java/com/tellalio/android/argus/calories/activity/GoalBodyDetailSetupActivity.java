/*
 * Screen in the calorie-goal setup flow that collects height, gender and birthday, previews when
 * the stored goal weight will be reached, and turns the profile and stored goal settings into a
 * daily calorie budget. The profile arrives through UserProfileRetriever in onCreate, and also
 * through the CheckInsSyncService binding, which falls back to an API request when the settings
 * helper still has no profile. Both paths end in populateValues, which fills the shared settings
 * fragment and clears the progress dialog opened in onCreate. The calculate button saves the
 * budget and either moves forward to GetStartedActivity or returns result 10001 through the chain
 * of setup screens.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.goals.GoalSettingFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.UnitsConversionUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GoalBodyDetailSetupActivity extends AppCompatActivity implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {
    /**
     * Units of the current profile, refreshed from mUserProfile each time getDailyCalories runs;
     * it decides whether the stored weekly rate is converted from kilograms.
     */
    public UnitsType mUnitsType;
    private static final String LOG_TAG = GoalBodyDetailSetupActivity.class.getSimpleName();
    /**
     * Binder of the bound sync service, set in onServiceConnected; its service supplies the latest
     * weight to the settings helper.
     */
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    private boolean mIsEditMode = false;
    private boolean mOpenedFromGoals = false;
    /**
     * Same "Calories_Weight" preference file that getDailyCalories opens again; it holds the goal
     * weight in kilograms and the weekly rate.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Set only in onRetrieved; getDailyCalories and onOptionValueChanged read it.
     */
    private UserProfile mUserProfile;
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";
    private UserProfileRetriever mUserProfileRetriever;
    private FillingView mToolbar;
    private TintDrawableHelper mTintDrawableHelper;
    private SettingsHelper mSettingsHelper;
    private static int DEFAULT_DATE = 0;
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs after the bind request in onCreate; if the helper already holds a profile, the
            // weight is refreshed from the service and the form is filled at once.
            mCheckInsSyncServiceBinder = (CheckInsSyncServiceBinder) service;
            if (mSettingsHelper.getUserProfile() != null) {
                mSettingsHelper.updateProfileWeight(mCheckInsSyncServiceBinder.getService());
                populateValues();
                DialogUtils.clearDialog();
            } else {
                // No profile yet, so it is fetched from the API before the form can be filled.
                API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {

                    @Override
                    public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile response) {
                        // The request finishes after an unknown delay, so UI work is skipped once
                        // the activity is gone or finishing.
                        if (!ContextUtils.isGoneOrFinishing(GoalBodyDetailSetupActivity.this)) {
                            final UserProfile userProfileSuccess;
                            if (response != null) {
                                userProfileSuccess = response;
                                // The fetched profile becomes the logged profile and the helper's
                                // profile, so later option edits act on it.
                                UserProfileManager.setLoggedUserProfile(userProfileSuccess);
                                mSettingsHelper.setUserProfile(userProfileSuccess);
                                final CheckInsSyncService checkInsSyncService;
                                // The binder is checked again here, and the weight is refreshed
                                // only when a service is available.
                                if (mCheckInsSyncServiceBinder != null) {
                                    checkInsSyncService = mCheckInsSyncServiceBinder.getService();
                                } else
                                    checkInsSyncService = null;

                                if (checkInsSyncService != null)
                                    mSettingsHelper.updateProfileWeight(checkInsSyncService);

                                populateValues();
                                DialogUtils.clearDialog();
                            } else {
                                // A successful call with no body is treated like a failure: the
                                // user is told and the screen closes.
                                final String message = "Could not load user profile!";
                                ToastUtils.makeInfoToast(GoalBodyDetailSetupActivity.this, message, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException exception) {
                        Log.w(LOG_TAG, "Error occurred while attempting to obtain user profile from the API", exception);
                        // The error is resolved and the screen closed only while the activity is
                        // still live.
                        if (ContextUtils.isNotFinishing(GoalBodyDetailSetupActivity.this)) {
                            ExceptionHandlerResolver.resolveApiFailure(GoalBodyDetailSetupActivity.this, request, exception, null);
                            finish();
                        }
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * pContext must be an Activity, because the cast below would throw otherwise; request code 0
     * routes the result back to the caller's onActivityResult.
     */
    public static void start(final Context pContext, Boolean isInEditMode, Boolean pIsOpenedFromGoals) {
        Intent intent = new Intent(pContext, GoalBodyDetailSetupActivity.class);
        intent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, pIsOpenedFromGoals);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);

        ((Activity) pContext).startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_goal_setup4);
        TextView txtToolbarTitle = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();
        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(FillingView.VISIBLE);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        txtToolbarTitle.setText(getResources().getString(R.string.goal_setup));
        mSettingsHelper = new SettingsHelper(this);
        mTintDrawableHelper = new TintDrawableHelper(this);
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);

        // The profile sources are passed in the order saved state, launching intent, logged-in
        // profile, not-logged profile; the retriever reports its result through onRetrieved.
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);

        final Intent syncServiceIntent = new Intent(this, CheckInsSyncService.class);
        // BIND_AUTO_CREATE starts the sync service if it is not running, so onServiceConnected can
        // fire even when no other client is bound.
        final int flags = Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE;
        bindService(syncServiceIntent, mServiceConnection, flags);
        // Progress dialog shown until populateValues runs in one of the success paths, which then
        // call clearDialog.
        DialogUtils.showDialog(this);
        // Prepared here because onRetrieved reads the goal weight and weekly rate from this file.
        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsEditMode = extras.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            mOpenedFromGoals = extras.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
        }

    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Result 10001 is passed on to this screen's own caller and this screen finishes, so one
     * result closes every setup screen that was opened with start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks the English ordinal suffix for the day of month: 11 to 13 always give "th", otherwise
     * the last digit decides, so 1 gives "st", 22 gives "nd", 3 gives "rd", 12 gives "th" and 25
     * gives "th".
     */
    private String suffixForDayInDate(Date date) {

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        final int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        return ((dayOfMonth >= 11 && dayOfMonth <= 13) ? "th" : (dayOfMonth % 10 == 1 ? "st" : (dayOfMonth % 10 == 2 ? "nd" : (dayOfMonth % 10
                    == 3 ? "rd" : "th"))));
    }


    @Override
    protected void onDestroy() {
        // The fragment listener is set in onResume and removed here, before the service is unbound
        // and the helpers are released.
        setOnOptionValueChangeListenerToFragments(null);
        unbindService(mServiceConnection);
        mServiceConnection = null;
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnOptionValueChangeListenerToFragments(this);
    }

    /**
     * The fragment may be absent from the manager, in which case nothing is registered.
     */
    private void setOnOptionValueChangeListenerToFragmentWithId(final int pOptionFragmentId, final OptionsFragment.OnOptionValueChangeListener pListener) {
        final OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(pOptionFragmentId);

        if (optionsFragment != null)
            optionsFragment.setOnOptionValueChangeListener(pListener);
    }

    /**
     * Only the setup-detail fragment takes part in option callbacks on this screen.
     */
    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener pListener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_detail, pListener);
    }

    /**
     * Adds the height, gender and birthday rows to the settings fragment, and sizes each row's
     * container right after its add call. Every id passed to setLayoutPlacement must be present in
     * the view hierarchy, or findViewById returns null and the layout call throws.
     */
    private void populateValues() {
        final SettingsFragment setupDetai = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_detail);

        if (setupDetai != null) {
            mSettingsHelper.addHeight(setupDetai);
            int heightValue = (int) getResources().getDimensionPixelOffset(R.dimen.calorie_cell_height);
            setLayoutPlacement(R.id.options_container_id, heightValue);
            final Button spinnerText = (Button) findViewById(R.id.action_option);
            // Colours the first view with the action_option id found in the hierarchy in the
            // calories colour.
            spinnerText.setTextColor(ContextCompat.getColor(this, R.color.calories_color));
            mSettingsHelper.addGender(setupDetai);
            setLayoutPlacement(R.id.option_radio_container_id, heightValue);
            mSettingsHelper.addBirthDay(setupDetai);
            setLayoutPlacement(R.id.option_datetime_container_id, heightValue);

        }
    }

    /**
     * Gives the view full width, the fixed calorie-cell height, and equal horizontal padding with
     * no vertical padding.
     */
    private void setLayoutPlacement(int id, int heightValue) {
        View view = findViewById(id);
        view.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, heightValue));
        view.setPadding(getResources().getDimensionPixelOffset(R.dimen.calories_goal_setup_span_dimen), 0, (int) getResources().getDimensionPixelOffset(R.dimen.calories_goal_setup_span_dimen), 0);
    }


    /**
     * The helper applies the change first; option id 3 additionally recomputes stride lengths. The
     * profile held here is then published as the logged profile.
     */
    @Override
    public void onOptionValueChanged(final OptionsFragment pFragment, final int pOptionId, final Object pFromValue, final Object pToValue) {
        mSettingsHelper.onOptionValueChanged(pFragment, pOptionId, pFromValue, pToValue);

        switch (pOptionId) {
            case 3:
                updateStrideLengths();
                break;
        }
        UserProfileManager.setLoggedUserProfile(mUserProfile);
    }

    @Override
    public boolean onOptionValueLaunchUri(final OptionsFragment pFragment, final int pOptionId, final Uri pLaunchUri) {
        return mSettingsHelper.onOptionValueLaunchUri(pFragment, pOptionId, pLaunchUri);
    }

    /**
     * Stride lengths are recomputed in the same setup-detail fragment that shows the body rows.
     */
    private void updateStrideLengths() {
        final SettingsFragment strideLength = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_detail);

        if (strideLength != null) {
            mSettingsHelper.updateStridesLength(strideLength);
        }
    }

    /**
     * Builds the daily budget from weight, height, age and gender, scales it by the stored
     * activity factor, and shifts it by the stored weekly rate. For example, 80 kg, 1.80 m, age
     * 30, male gives 800 + 1125 - 150 = 1775 kcal; the active factor 1.55 makes 2751.25; a 0.5 kg
     * rate adds 551, giving 3302 after truncation.
     */
    private int getDailyCalories() {

        mUnitsType = mUserProfile.getUnitsOrDefault();
        double weightKG = mUserProfile.getWeightOrDefault();
        // Weights below 1 kg are replaced with 80, so an unset weight cannot zero the first term.
        if (weightKG < 1) {
            weightKG = 80;
        }

        double heightM = mUserProfile.getHeightOrDefault();
        // Heights are in metres; anything below 0.5 m falls back to the default height.
        if (heightM < 0.5) {
            heightM = CaloriesManager.DEFAULT_USER_HEIGHT;
        }

        int ageY = mUserProfile.getAgeOrDefault();
        boolean isFemale = (mUserProfile.getGenderOrDefault() == Gender.FEMALE) ? true : false;
        // Females get -161.5 kcal and all other genders get nothing.
        double gender = isFemale ? -161.5 : 0;

        // Calculate the caloric Needs per Day
        double kcalperday = (10.0 * weightKG) + (6.25 * heightM * 100.0) -
                (5.0 * ageY) + gender;

        SharedPreferences prefs = getSharedPreferences("Calories_Weight", MODE_PRIVATE);
        double deltaCal = prefs.getFloat("calories_per_week", 0.5f);

        // A stored rate of about zero (keep the weight) leaves the total as it is.
        // Otherwise the sign is flipped, and a metric rate is turned into pounds because the 3500
        // kcal figure is per pound. For example, a stored 0.5 kg becomes about -1.102 lb, which
        // adds round(3500 * 1.102 / 7) = 551 kcal a day.
        if (Math.abs(deltaCal) <= 0.001)
            deltaCal = 0;
        else {
            deltaCal = deltaCal * -1;
            if (mUnitsType == UnitsType.METRIC)
                deltaCal = UnitsConversionUtils.kilogramsToPounds(deltaCal);
        }

        // An empty default makes valueOf below throw, which leaves the factor at 1.0.
        String activity = prefs.getString("calorie_goal_active", "");

        GoalLevelSetupActivity.NormalLevel activityLevel = null;
        try {
            activityLevel = GoalLevelSetupActivity.NormalLevel.valueOf(activity.toUpperCase());
        } catch (IllegalArgumentException e) {
            // A missing or unknown level keeps the default factor.
        }
        // When the stored text is not an enum name, it is still compared against the localized
        // labels below, so a stored label matches too.
        String activityLevelStr = activity;
        if (activityLevel != null) switch (activityLevel) {
            case SEDENTARY:
                activityLevelStr = getString(R.string.sedentary);
                break;
            case LIGHTLY_ACTIVE:
                activityLevelStr = getString(R.string.lightly_active);
                break;
            case ACTIVE:
                activityLevelStr = getString(R.string.active);
                break;
            case VERY_ACTIVE:
                activityLevelStr = getString(R.string.very_active);
                break;
            case EXTREME:
                activityLevelStr = getString(R.string.extreme);
                break;
            default:
                break;
        }

        // Multiplier from the activity level: 1.2 sedentary, 1.375 lightly active, 1.55 active,
        // 1.7 very active, 1.9 extreme, and 1.0 when nothing matches.
        double activityFactor = 1.0;

        if (activityLevelStr.equalsIgnoreCase(getString(R.string.sedentary))) {
            activityFactor = 1.2;
        } else if (activityLevelStr.equalsIgnoreCase(getString(R.string.lightly_active))) {
            activityFactor = 1.375;
        } else if (activityLevelStr.equalsIgnoreCase(getString(R.string.active))) {
            activityFactor = 1.55;
        } else if (activityLevelStr.equalsIgnoreCase(getString(R.string.very_active))) {
            activityFactor = 1.7;
        } else if (activityLevelStr.equalsIgnoreCase(getString(R.string.extreme))) {
            activityFactor = 1.9;
        }

        kcalperday *= activityFactor;

        // We need to subtract or add kcal to this fictive rest value
        // depending if we want to loose or gain weight
        // 3500 kcal is about 1 lb of body mass
        Double calPerday = kcalperday - Math.round((3500.0 * deltaCal) / 7.0);

        // intValue truncates toward zero, so 3302.25 becomes 3302.
        int caloriePerDay = calPerday.intValue();

        return caloriePerDay;
    }

    @Override
    public void onRetrieved(@NonNull UserProfile pRetrieved) {

        if (!ContextUtils.isGoneOrFinishing(this)) {
            this.mUserProfile = pRetrieved;
            mSettingsHelper.setUserProfile(mUserProfile);

            TextView goalplan = (TextView) findViewById(R.id.goalPlan);

            // Fixed locale without grouping so the formatted text can be parsed back by Float.valueOf
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            nf.setGroupingUsed(false);
            nf.setMaximumFractionDigits(1);
            // Both weights are rounded to one decimal before comparing, so 75.04 kg and 75.0 kg
            // count as equal and show the maintenance text in place of the plan.
            Float userWeight = Float.valueOf(nf.format(mUserProfile.getWeightOrDefault()));
            Float goalWeightKG = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
            goalWeightKG = Float.valueOf(nf.format(goalWeightKG));
            if (Float.compare(goalWeightKG, userWeight) == 0) {
                goalplan.setVisibility(View.GONE);
                TextView goalPlanDetail = (TextView) findViewById(R.id.goalPlanDetail);
                goalPlanDetail.setText(getString(R.string.calories_goal_text));
            }

            // The weekly rate is stored in the profile's units; an imperial rate is turned into
            // kilograms so it matches the kilogram goal weight.
            double deltaCal = mSharedPreferences.getFloat("calories_per_week", 0.5f);

            if (mUserProfile.getUnits() == UnitsType.IMPERIAL)
                deltaCal = UnitsConversionUtils.poundsToKilograms(deltaCal);
            //number of days to reach goal
            double weightDifference = Math.abs(goalWeightKG - mUserProfile.getWeightOrDefault());
            // Days to goal are the weight gap divided by the weekly rate, times 7; for example 80
            // kg down to 75 kg at 0.5 kg a week gives 5 / 0.5 * 7 = 70 days. The gap uses the
            // unrounded profile weight.
            long numOfDays = Math.abs(Math.round(weightDifference / deltaCal * 7));

            // The goal weight is kept in kilograms and is converted to pounds only for display to
            // imperial users.
            String ws = String.format(getString(R.string.goal_body_detail_kilogram_format), goalWeightKG);
            if (mUserProfile.getUnits() == UnitsType.IMPERIAL)
                ws = String.format(getString(R.string.goal_body_detail_pounds_format), UnitsConversionUtils.kilogramsToPounds(goalWeightKG));
            Date currentDate = new Date();

            // Add days to current date
            Date goalDate = new Date(currentDate.getTime() + 60L * numOfDays * 60L * 24L * 1000L);

            // Day and month are formatted separately so the ordinal suffix can be placed between
            // them by the date format.
            String day = DateUtils.getFormatedDateString(goalDate, "dd");
            String month = DateUtils.getFormatedDateString(goalDate, "MMM");
            String dateString = String.format(getString(R.string.goal_body_detail_date_format), day, suffixForDayInDate(goalDate), month);

            String completeString = String.format(getString(R.string.goal_body_detail_goal_format), ws, dateString);
            SpannableString str1 = new SpannableString(completeString);
            // The weight and the date are coloured at their first occurrence in the sentence; if a
            // value appeared earlier in the template text, that earlier spot would be coloured
            // instead.
            str1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_color)), completeString.indexOf(ws), completeString.indexOf(ws) + ws.length(), 0);
            str1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blue_color)), completeString.indexOf(dateString), completeString.indexOf(dateString) + dateString.length(), 0);
            goalplan.setText(str1);

            // The listener is set only after a profile exists, because getDailyCalories
            // dereferences mUserProfile.
            Button button = (Button) findViewById(R.id.calculate);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The computed budget is saved as the calorie budget and as a goal for the
                    // "consumedcalories" activity type.
                    int cal = getDailyCalories();
                    CaloriesManager.setBudgetCalorie(cal, GoalBodyDetailSetupActivity.this);

                    GoalSettingFragment.save((double) cal, ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null), false, mUserProfile);
                    // The follow-up screen opens only when this one was not reached from goals;
                    // from goals the setup screens close back to the goal screen.
                    if (!mOpenedFromGoals)
                        GetStartedActivity.start(GoalBodyDetailSetupActivity.this, mIsEditMode);
                    else {
                        // Result 10001 makes each earlier setup screen finish in turn through
                        // onActivityResult.
                        setResult(10001);
                        finish();
                    }
                }
            });

            // This fills the form on the retriever path, independent of the service-connection
            // path, which may also call populateValues.
            populateValues();
            DialogUtils.clearDialog();
        }
    }
}
