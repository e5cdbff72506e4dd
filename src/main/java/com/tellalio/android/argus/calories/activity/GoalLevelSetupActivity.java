/*
 * Lets the user pick one of five activity levels on a calorie goal setup screen and saves the
 * choice in the "Calories_Weight" shared preferences under the key "calorie_goal_active". start
 * opens the screen for a result, passing an edit-mode flag and an opened-from-goals flag. onCreate
 * styles the toolbar and radio buttons, reads those flags, wires the Next button to the
 * body-detail screen and restores the saved level. Each change of selection is written to
 * preferences at once. A 10001 result from the next screen is passed back up before this screen
 * closes.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The activity which is called to let the user choose his level of exercise
 */
public class GoalLevelSetupActivity extends BaseFragmentActivity {
    private static final String LOG_TAG = GoalLevelSetupActivity.class
            .getSimpleName();
    public static final String SUB_SETTINGS_EXTRA_USER_PROFILE_TO_EDIT = "SubSettingsActivity:UserProfile";
    private static final String SAVED_INSTANCE_USES_DEFAULT_PROFILE = "DefaultUserProfileUsed";


    private FillingView mToolbar;
    private SharedPreferences mSharedPreferences;
    private TintDrawableHelper mTintDrawableHelper;

    private boolean isEditMode = false;
    private boolean isOpenedFromGoals = false;

    /**
     * Requires the context to be an Activity, because of the cast below. The two flags travel as
     * extras and are opened with request code 0, so the result comes back to the caller's
     * onActivityResult.
     */
    public static void start(Context context, Boolean isInEditMode, Boolean openedFromGoals) {
        final Intent calorieGoalSetupIntent = new Intent(context, GoalLevelSetupActivity.class);
        calorieGoalSetupIntent.putExtra(CaloriesManager.OPENED_FROM_GOALS_KEY, openedFromGoals);
        calorieGoalSetupIntent.putExtra(CaloriesManager.EDIT_MODE_KEY, isInEditMode);
        ((Activity) context).startActivityForResult(calorieGoalSetupIntent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_goal_setup3);

        final TextView titleView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);

        initBackArrow();

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));

        ColorUtils.setStatusBarColor(this,
                ContextCompat.getColor(this, R.color.calories_statusbar_color),
                ContextCompat.getColor(this, R.color.calories_color)
        );

        titleView.setText(getResources().getString(R.string.goal_setup));

        mTintDrawableHelper = new TintDrawableHelper(GoalLevelSetupActivity.this);
        // Builds five separate tinted radio-circle drawables, one for each button; each goes to
        // the right of its label below.
        final Drawable sedentaryTint = mTintDrawableHelper.getControlDrawable(null, null, null, R.drawable.abc_btn_radio_material);
        final Drawable lightlyActiveTint = mTintDrawableHelper.getControlDrawable(null, null, null, R.drawable.abc_btn_radio_material);
        final Drawable activeTint = mTintDrawableHelper.getControlDrawable(null, null, null, R.drawable.abc_btn_radio_material);
        final Drawable veryActiveTint = mTintDrawableHelper.getControlDrawable(null, null, null, R.drawable.abc_btn_radio_material);
        final Drawable extremeTint = mTintDrawableHelper.getControlDrawable(null, null, null, R.drawable.abc_btn_radio_material);

        final RadioButton radioButtonSedentary = (RadioButton) findViewById(R.id.radio_button_sedentary);
        // Clearing the built-in button drawable removes the default left-hand circle. The tinted
        // circle added as a right compound drawable then takes its place.
        radioButtonSedentary.setButtonDrawable(null);
        final RadioButton radioButtonLightlyActive = (RadioButton) findViewById(R.id.radio_button_lightly_active);
        radioButtonLightlyActive.setButtonDrawable(null);
        final RadioButton radioButtonActive = (RadioButton) findViewById(R.id.radio_button_active);
        radioButtonActive.setButtonDrawable(null);
        final RadioButton radioButtonVeryActive = (RadioButton) findViewById(R.id.radio_button_very_active);
        radioButtonVeryActive.setButtonDrawable(null);
        final RadioButton radioButtonExtreme = (RadioButton) findViewById(R.id.radio_button_extreme);
        radioButtonExtreme.setButtonDrawable(null);

        radioButtonSedentary.setCompoundDrawablesWithIntrinsicBounds(null, null, sedentaryTint, null);
        radioButtonLightlyActive.setCompoundDrawablesWithIntrinsicBounds(null, null, lightlyActiveTint, null);
        radioButtonActive.setCompoundDrawablesWithIntrinsicBounds(null, null, activeTint, null);
        radioButtonVeryActive.setCompoundDrawablesWithIntrinsicBounds(null, null, veryActiveTint, null);
        radioButtonExtreme.setCompoundDrawablesWithIntrinsicBounds(null, null, extremeTint, null);

        // The titles come from string resources; the descriptions are fixed English text.
        // setRadioButton styles the two parts differently.
        setRadioButton(radioButtonSedentary, getString(R.string.sedentary),
                "Little to no exercise. Minimal daily activity");
        setRadioButton(radioButtonLightlyActive, getString(R.string.lightly_active),
                "Light exercise 1-3 days/week. Busy lifestyle");
        setRadioButton(radioButtonActive, getString(R.string.active),
                "Moderate exercise 3-5 days/week");
        setRadioButton(radioButtonVeryActive, getString(R.string.very_active),
                "Hard exercise 6-7 days/week. Labor intensive job");
        setRadioButton(radioButtonExtreme, getString(R.string.extreme),
                "Non-stop training or very physically demanding job");

        // getBoolean returns false for a missing key, so with no extras, or without these keys,
        // both flags stay false.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isEditMode = extras.getBoolean(CaloriesManager.EDIT_MODE_KEY);
            isOpenedFromGoals = extras.getBoolean(CaloriesManager.OPENED_FROM_GOALS_KEY);
        }

        final Button nextBtn = (Button) findViewById(R.id.nextbtn);

        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards the same two flags, so the body-detail screen runs in the same edit
                // mode and origin as this one.
                GoalBodyDetailSetupActivity.start(v.getContext(),isEditMode,isOpenedFromGoals);
            }
        });

        // The listener below writes to and the restore code reads from this same file and key.
        // Both must use one string form, the enum constant name that toString gives, such as
        // "LIGHTLY_ACTIVE".
        mSharedPreferences = getSharedPreferences("Calories_Weight", MODE_PRIVATE);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group_normal_level);
        // Every selection change is saved at once with apply(), so there is no separate save step.
        // The Next button only moves on to the next screen.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_button_sedentary:
                        mSharedPreferences.edit().putString(
                                "calorie_goal_active",
                                NormalLevel.SEDENTARY.toString()).apply();
                        break;
                    case R.id.radio_button_lightly_active:
                        mSharedPreferences.edit().putString(
                                "calorie_goal_active",
                                NormalLevel.LIGHTLY_ACTIVE.toString()).apply();
                        break;
                    case R.id.radio_button_active:
                        mSharedPreferences.edit().putString(
                                "calorie_goal_active",
                                NormalLevel.ACTIVE.toString()).apply();
                        break;
                    case R.id.radio_button_very_active:
                        mSharedPreferences.edit().putString(
                                "calorie_goal_active",
                                NormalLevel.VERY_ACTIVE.toString()).apply();
                        break;
                    case R.id.radio_button_extreme:
                        mSharedPreferences.edit().putString(
                                "calorie_goal_active",
                                NormalLevel.EXTREME.toString()).apply();
                        break;
                    // Any other id falls here, for example -1 when the group's check is cleared.
                    // Those cases save SEDENTARY.
                    default:
                        mSharedPreferences.edit().putString(
                                "calorie_goal_active",
                                NormalLevel.SEDENTARY.toString()).apply();
                }
            }
        });

        // Restores the saved level, defaulting to SEDENTARY when the key is absent. toUpperCase
        // lets a lower-case name such as "active" map to ACTIVE. A stored string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        final NormalLevel normalLevel = NormalLevel.valueOf(
                mSharedPreferences.getString(
                        "calorie_goal_active",
                        NormalLevel.SEDENTARY.toString()).toUpperCase()
        );

        // The listener is already registered at this point, so setChecked fires onCheckedChanged.
        // The handler writes the same value back to preferences. UNKNOWN falls to the default
        // branch and shows as Sedentary.
        switch (normalLevel) {
            case SEDENTARY:
                radioButtonSedentary.setChecked(true);
                break;
            case LIGHTLY_ACTIVE:
                radioButtonLightlyActive.setChecked(true);
                break;
            case ACTIVE:
                radioButtonActive.setChecked(true);
                break;
            case VERY_ACTIVE:
                radioButtonVeryActive.setChecked(true);
                break;
            case EXTREME:
                radioButtonExtreme.setChecked(true);
                break;
            default:
                radioButtonSedentary.setChecked(true);
        }
    }

    /**
     * Inits back arrow.
     */
    private void initBackArrow() {
        // The arrow glyph is a character looked up by name in the icon map. Tapping it finishes
        // this screen without setting a result.
        final CenteredCustomFontView backArrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        backArrow.setText(MaterialDesignIconMap.getInstance().get(
                "arrow_left").toString());
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the next screen finishes with 10001, this screen sets the same code as its own
        // result and closes. The screen that started this one therefore receives 10001 too. Any
        // other code leaves this screen open.
        switch (resultCode) {
            case 10001:
                setResult(10001);
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds two-part label text: the title in the calories text colour at a set pixel size, then
     * a new line and the description in a second colour.
     */
    private void setRadioButton(RadioButton radioButton, String title, String description) {
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        // The builder is new and empty, so the title span starts at 0.
        int spanStart = spannableStringBuilder.length();

        spannableStringBuilder.append(title);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended later from taking on the title's colour
        // and size.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.calories_text)), spanStart, spanStart + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // TextAppearanceSpan here sets no font family, a normal style, the dimension as the text
        // size in pixels, and no text or link colour. The colour comes from the span above.
        spannableStringBuilder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, getResources().getDimensionPixelSize(
                        R.dimen.calories_goal_setup_span_dimen),
                null, null), spanStart, spanStart + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The description span starts where the title ends. For the title "Active" (length 6), the
        // title covers 0 to 6 and "\n" plus the description runs from 6 to its end, so the line
        // break carries the second colour.
        String temp = "\n" + description;
        spanStart = spannableStringBuilder.length();
        spannableStringBuilder.append(temp);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_value)), spanStart, spanStart + temp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        radioButton.setText(spannableStringBuilder);
    }

    /**
     * Each constant has a display string used as its JSON form. Preferences instead store the
     * constant name, so "Very Active" is JSON and "VERY_ACTIVE" is the preference value. UNKNOWN
     * has a null display string.
     */
    public enum NormalLevel {
        UNKNOWN(null),
        SEDENTARY("Sedentary"),
        LIGHTLY_ACTIVE("Lightly Active"),
        ACTIVE("Active"),
        VERY_ACTIVE("Very Active"),
        EXTREME("Extreme");

        private final String mValue;

        @JsonCreator
        public static final NormalLevel fromStringValue(String value) {
            // Compares the input against each display string, ignoring case, and returns the first
            // match. For example, "very active" gives VERY_ACTIVE. A null or unmatched input gives
            // UNKNOWN. UNKNOWN is never compared, so its null value is never dereferenced.
            return SEDENTARY.getStringValue().equalsIgnoreCase(value) ?
                            SEDENTARY :
                            LIGHTLY_ACTIVE.getStringValue().equalsIgnoreCase(value) ?
                                    LIGHTLY_ACTIVE :
                                    ACTIVE.getStringValue().equalsIgnoreCase(value) ?
                                            ACTIVE :
                                            VERY_ACTIVE.getStringValue().equalsIgnoreCase(value) ?
                                                    VERY_ACTIVE :
                                                    EXTREME.getStringValue().equalsIgnoreCase(value) ?
                                                            EXTREME :
                                                            UNKNOWN;
        }

        private NormalLevel(String value) {
            mValue = value;
        }

        /**
         * Returns the display string used for JSON. UNKNOWN returns null.
         */
        @JsonValue
        public String getStringValue() {
            return mValue;
        }
    }
}
