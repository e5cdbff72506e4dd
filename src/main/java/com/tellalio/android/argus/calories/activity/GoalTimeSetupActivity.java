/*
 * Lets the user pick a weekly rate of weight change during calorie onboarding and stores it,
 * signed, under "calories_per_week" in the "Calories_Weight" preferences. onCreate shows a
 * progress dialog and asks UserProfileRetriever for a profile. onRetrieved then sets the units,
 * reads the current and goal weights, builds the picker through populateValues and addWeight, and
 * clears the dialog. The picker holds a step index that onOptionValueChanged turns into 0.25 or
 * 0.5 unit steps, negative when losing. The next button re-signs the stored rate and opens
 * GoalLevelSetupActivity, whose result code 10001 closes this screen too.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.fragment.OnBoardingFragment;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.DecimalFormat;

/**
 * Activity  as part of on boarding screens
 *
 */
public class GoalTimeSetupActivity extends AppCompatActivity implements
        OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * Intent extra carrying the current weight as a string; onCreate parses it with
     * Double.valueOf.
     */
    private static final String WEIGHT_KEY = "weight_value";
    private static final String LOG_TAG = GoalTimeSetupActivity.class.getSimpleName();
    /**
     * Identifier of option that represents weight
     */
    public static final int OPTION_ID_CALORIES_WEIGHT = 2;
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";
    private SharedPreferences mSharedPreferences;
    /**
     * Weight passed in through WEIGHT_KEY; compared with mGainLoseWeight to choose between gaining
     * and losing.
     */
    private Double mWeightValue;
    private boolean isEditMode = false;
    private boolean isOpenedFromGoals = false;
    /**
     * Set in onRetrieved, defaulting to METRIC when the profile has no units; picks the step size
     * 0.25 for metric or 0.5 for imperial.
     */
    public UnitsType mUnitsType;
    private SettingsHelper mSettingsHelper;
    private UserProfile mUserProfile;
    private UserProfileRetriever mUserProfileRetriever;
    private UserProfileManager mUserProfileManager;
    /**
     * Goal weight read from the "calorie_gain_lose_weight" preference in addWeight; the next
     * button, the button label and onOptionValueChanged compare it with mWeightValue to decide the
     * sign of the stored rate.
     */
    private Float mGainLoseWeight;
    /**
     * Profile weight and stored goal, both set in onRetrieved; gainWeight compares these two
     * rather than mGainLoseWeight and mWeightValue.
     */
    private double currentWeightKG;
    private double goalWeightKG;

    /**
     * Shortcut method for start the activity
     *
     * @param context activity context
     */
    public static void start(Context context, Boolean isEditMode, String weight, Boolean isOpenFromGoals) {
        // The context must be an Activity, because it is cast to one to start this screen for a
        // result with request code 0.
        Intent startIntent = new Intent(context, GoalTimeSetupActivity.class);
        startIntent.putExtra(WEIGHT_KEY, weight);
        startIntent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, isOpenFromGoals);
        startIntent.putExtra(CaloriesManager.EDIT_MODE_KEY, isEditMode);
        ((Activity) context).startActivityForResult(startIntent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_goal_setup2);
        DialogUtils.showDialog(this);
        TextView textView = (TextView)findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();
        FillingView filling =  (FillingView) findViewById(R.id.main_menu_toolbars);
        filling.setVisibility(View.VISIBLE);
        filling.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this,ContextCompat.getColor(this, R.color.calories_statusbar_color),ContextCompat.getColor(this, R.color.calories_color));
        textView.setText(getResources().getString(R.string.goal_setup));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Double.valueOf needs a parseable weight string whenever extras are present.
            mWeightValue = Double.valueOf(extras.getString(WEIGHT_KEY));
            isEditMode = extras.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            isOpenedFromGoals = extras.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
        }

        // This file holds the weekly rate under "calories_per_week" and
        // the goal under "calorie_gain_lose_weight".
        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);
        mSettingsHelper = new SettingsHelper(this);
        // Profile sources are tried in order: saved state, the launching intent, the logged-in
        // profile, then the not-logged default; setup continues in onRetrieved.
        mUserProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        mUserProfileRetriever.setRetrieveListener(this);
        mUserProfileRetriever.retrieve(
                UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED,
                UserProfileSources.NOT_LOGGED);

        Button button = (Button) findViewById(R.id.setup_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fallback step when no rate is stored yet: 0.25 for metric, 0.5 otherwise.
                Float caloriesPerWeek;
                if (mUnitsType == UnitsType.METRIC) {
                    caloriesPerWeek = 0.25f;
                } else {
                    caloriesPerWeek = 0.5f;
                }
                // Only the magnitude of the stored rate is kept and its sign is rewritten:
                // positive when the goal is above the current weight, negative otherwise, e.g. a
                // stored -0.5 with goal 80 and weight 70 becomes 0.5.
                Float changeValueKgForDay = Math.abs(mSharedPreferences.getFloat("calories_per_week", caloriesPerWeek));

                if (mGainLoseWeight > mWeightValue.floatValue()) {
                    mSharedPreferences.edit().putFloat("calories_per_week", changeValueKgForDay).apply();

                } else {
                    mSharedPreferences.edit().putFloat("calories_per_week", -changeValueKgForDay).apply();
                }


                GoalLevelSetupActivity.start(GoalTimeSetupActivity.this, isEditMode, isOpenedFromGoals);
            }
        });

    }

    private void initBackArrow() {
        CenteredCustomFontView mBackArrowTextView = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        mBackArrowTextView.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        mBackArrowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches this activity as listener of the weight options fragment on each resume;
        // onDestroy clears it with null so the fragment no longer calls back into a destroyed
        // activity.
        setOnOptionValueChangeListenerToFragments(this);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 10001 from the next screen is passed up and closes this screen as well;
        // other codes fall through untouched.
        switch (resultCode) {
            case 10001: {
                setResult(10001);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        setOnOptionValueChangeListenerToFragments(null);
        // Keeps the profile retrieved here as the logged user profile once this screen closes.
        if (mUserProfile != null) {
            UserProfileManager.setLoggedUserProfile(mUserProfile);
        }
        mUserProfileRetriever = null;
        mSettingsHelper = null;
        super.onDestroy();
    }


    private void setOnOptionValueChangeListenerToFragmentWithId(int fragmentId, OptionsFragment.OnOptionValueChangeListener listener) {
        // Does nothing when no fragment with that id is attached.
        OptionsFragment optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(fragmentId);
        if (null != optionsFragment) {
            optionsFragment.setOnOptionValueChangeListener(listener);
        }
    }

    private void setOnOptionValueChangeListenerToFragments(OptionsFragment.OnOptionValueChangeListener listener) {
        setOnOptionValueChangeListenerToFragmentWithId(R.id.fragment_setup_weight2, listener);
    }

    private void populateValues() {
        OnBoardingFragment fragment2 = (OnBoardingFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_setup_weight2);

        if (fragment2 != null) {
            addWeight(fragment2);
            // Sets the options container to the height of one calorie cell once the option has
            // been added.
            int fragmentHeight = getResources().getDimensionPixelOffset(R.dimen.calorie_cell_height);
            View containerView = findViewById(R.id.options_container_id);
            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fragmentHeight);
            containerView.setLayoutParams(containerLayoutParams);
        }

    }

    void addWeight(OnBoardingFragment optionsFragment) {
        //add Weight fragment
        Float incrementValue = 0.25f;
        if (mUnitsType == UnitsType.IMPERIAL) {
            incrementValue = 0.5f;
        }
        Log.i(LOG_TAG, getIncrement() + ">> INCREMENT value");
        // Snaps the stored rate to a whole number of signed steps, truncating toward zero: metric
        // and losing with a stored -0.6 gives -0.6 / -0.25 = 2.4, count 2, value -0.5. A stored
        // value of the opposite sign keeps its sign, and anything smaller than one step becomes 0
        // and is replaced by the positive step.
        Float currentDefaultValue = mSharedPreferences.getFloat("calories_per_week", getIncrement());
            int count = (int) (currentDefaultValue / getIncrement());
                    currentDefaultValue = count * getIncrement();
            if (currentDefaultValue == 0) {
                currentDefaultValue = incrementValue;
            }
            // Writes the snapped value back so the preference agrees with what the picker shows.
            mSharedPreferences.edit().putFloat("calories_per_week", currentDefaultValue).apply();

        mGainLoseWeight = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);

        // Bounds are step counts, not weights: 1 to 4 steps, i.e. 0.25 to 1.0 metric or 0.5 to 2.0
        // imperial per week.
        double minValue = 1.00;
        double maxValue = 4.00;
        // Step index for the picker, e.g. -0.5 / -0.25 = 2; Math.abs below keeps it positive when
        // the stored sign differs from the sign of getIncrement.
        Float selectedValue = currentDefaultValue / getIncrement();
        weightFormatter pickerFormatter = new weightFormatter();
        pickerFormatter.setUnitsType(mUnitsType);
        // Identity converter, because the picker works in step indexes.
        UnitsConverter converter = new unitConvertor();
        optionsFragment.addOptionWithNumberValueCalories(OPTION_ID_CALORIES_WEIGHT, true, true, getString(R.string.activity_settings_option_weight_title), null, Math.abs(selectedValue.floatValue()), minValue, maxValue, 0, null, converter, pickerFormatter, null, true);


        Button action_button = (Button) findViewById(R.id.action_option);
        WeightFormatter formatter = new WeightFormatter();
        formatter.setUnitsType(mUnitsType);
        CharSequence weightUnit = formatter.getUnit();
        // Pattern "0.00" lowered to at least one fraction digit, so 0.5 prints as "0.5" and 0.25
        // as "0.25".
        DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
        mDecimalFormat.setMinimumFractionDigits(1);


        // The label shows the unsigned rate; whether it reads as gain or lose follows
        // mGainLoseWeight versus mWeightValue.
        if (mGainLoseWeight > mWeightValue.floatValue()) {
            action_button.setText(getString(R.string.gain) + " " + mDecimalFormat.format(Math.abs(currentDefaultValue)) + " " + weightUnit + " " + getString(R.string.per_week));
        } else {
            action_button.setText(getString(R.string.lose) + " " + mDecimalFormat.format(Math.abs(currentDefaultValue)) + " " + weightUnit + " " + getString(R.string.per_week));
        }


    }


    /**
     * Passes values through unchanged; only the abbreviation follows the units type.
     */
    private class unitConvertor implements UnitsConverter {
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
            return mUnitsType == UnitsType.IMPERIAL ? "lb" : "kg";
        }
    }

    @Override
    public void onOptionValueChanged(OptionsFragment fragment, int optionId, Object oldValue, Object newValue) {
        switch (optionId) {
            case OPTION_ID_CALORIES_WEIGHT: {

                // Turns the picked step index into a rate, e.g. index 3 gives 0.75 for metric or
                // 1.5 for imperial, stored negative when losing.
                int value = ((Number) newValue).intValue();
                Double kgValue = 0.25 * value;
                if(mUnitsType == UnitsType.IMPERIAL) {
                    kgValue = 0.5 * value;
                }
                if (mGainLoseWeight > mWeightValue.floatValue()) {
                    mSharedPreferences.edit().putFloat("calories_per_week", kgValue.floatValue()).apply();
                } else {
                    mSharedPreferences.edit().putFloat("calories_per_week", -kgValue.floatValue()).apply();
                }

                break;

            }

        }

    }

    @Override
    public boolean onOptionValueLaunchUri(OptionsFragment fragment, int optionId, Uri uri) {

        return false;
    }

    @Override
    public void onRetrieved(@NonNull UserProfile userProfile) {
        // Ignores a profile delivered after the activity is gone or finishing.
        if (ContextUtils.isGoneOrFinishing(this)) {
            return;
        }
        mUserProfile = userProfile;
        mSettingsHelper.setUserProfile(mUserProfile);

        mUnitsType = mUserProfile != null
                ? mUserProfile.getUnits() != null ? mUserProfile.getUnits() : UnitsType.METRIC
                : UnitsType.METRIC;

        // These weights must be set before populateValues, because getIncrement decides its sign
        // from them.
        goalWeightKG = mSharedPreferences.getFloat("calorie_gain_lose_weight", 0);
        currentWeightKG = mUserProfile.getWeightOrDefault();
        // The picker is built only now, since its step size and sign need the units and weights
        // set above; clearing the dialog shown in onCreate ends the wait.
        populateValues();
        DialogUtils.clearDialog();
    }

    /**
     * Signed step: 0.25 or 0.5 by units, negated unless gainWeight, e.g. -0.5 for imperial when
     * losing.
     */
    private float getIncrement() {
        float value = 0.25f;
        if(mUnitsType == UnitsType.IMPERIAL) {
            value = 0.5f;
        }
        // lose weight
        if (!gainWeight()) {
            value *= -1;
        }

        return value;
    }

    private boolean gainWeight() {
        // True only when the goal is strictly above the current weight, so equal weights count as
        // losing.
        return goalWeightKG > currentWeightKG;
    }

    /**
     * Shows each step index as a rate, e.g. 3 becomes "0.75" for metric or "1.5" for imperial.
     */
    private class weightFormatter implements NumberPicker.Formatter {
        public UnitsType unitsType;
        DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

        public void setUnitsType(UnitsType type) {
            this.unitsType = type;
        }

        @Override
        public String format(int value) {
            mDecimalFormat.setMinimumFractionDigits(1);
            return mDecimalFormat.format((unitsType == UnitsType.IMPERIAL ? 0.5 : 0.25) * value);
        }
    }

}
