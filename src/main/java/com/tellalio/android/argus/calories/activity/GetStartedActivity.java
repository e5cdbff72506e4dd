/*
 * Shows the daily calorie budget that CaloriesManager computes, with a button that continues the
 * goal setup. In edit mode the button closes the screen with result code 10001. Otherwise it opens
 * NutritionActivity first and then closes with the same code. A 10001 result coming back from a
 * screen this activity launched is passed on the same way.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

import java.text.NumberFormat;

/**
 * This activity shows the user's daily calorie goal and leads on to the nutrition setup.
 */

public class GetStartedActivity extends AppCompatActivity {
    private static final String LOG_TAG = GetStartedActivity.class.getSimpleName();

    private TextView mLblCalorieDescription;
    private TextView mLblCalories;
    private SettingsHelper mSettingsHelper;
    /**
     * Read from the CaloriesManager.EDIT_MODE_KEY extra; decides whether the button also opens
     * NutritionActivity.
     */
    private boolean isEditMode = false;

    private FillingView mToolbar;

    /**
     * The context must be an Activity because of the cast; the screen is started for result with
     * request code 0, so the caller receives the 10001 code.
     */
    public static void start(Context context, Boolean isEditMode) {
        Intent intent = new Intent(context, GetStartedActivity.class);
        intent.putExtra(CaloriesManager.EDIT_MODE_KEY, isEditMode);
        ((Activity)context).startActivityForResult(intent, 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_getstarted);

        TextView textView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));

        textView.setText(getString(R.string.goal_setup));

        mSettingsHelper = new SettingsHelper(this);
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        // Loads the profile into mSettingsHelper from saved state, the intent, the logged-in user
        // or the not-logged-in user; no retrieve listener is registered here.
        userProfileRetriever.retrieve(UserProfileSources.from(savedInstanceState, "SubSettingsActivity:UserProfile"),
                UserProfileSources.from(getIntent(), "SubSettingsActivity:UserProfile"),
                UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);

        Bundle extras = getIntent().getExtras();
        // When there are no extras, isEditMode stays false.
        if (extras != null) {
            isEditMode = extras.getBoolean(CaloriesManager.EDIT_MODE_KEY);
        }

        Button getStarted = (Button) findViewById(R.id.getstartedbtn);
        getStarted.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(isEditMode){
                    // 10001 tells the caller the step is done, in both branches.
                    setResult(10001);
                    finish();

                } else {
                    // NutritionActivity is started with startActivity, not for result, so its
                    // outcome does not come back through onActivityResult.
                    Intent intent = new Intent(GetStartedActivity.this, NutritionActivity.class);
                    startActivity(intent);
                    setResult(10001);
                    finish();
                }

            }
        });


        mLblCalorieDescription = (TextView) findViewById(R.id.lblCalorieDescription);
        mLblCalories = (TextView) findViewById(R.id.lblCalories);

        calculateDailyCalorie();

    }

    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                finish();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 10001 closes this screen and is passed up; any other code leaves it
        // open.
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
     * The budget comes from CaloriesManager.getBudgetCalorie. The description formats it with the
     * locale's NumberFormat, so 2000 may read "2,000", while the large label uses plain %d and
     * shows "2000".
     */
    void calculateDailyCalorie() {

        int caloriePerDay = CaloriesManager.getBudgetCalorie(GetStartedActivity.this);

        NumberFormat nf = NumberFormat.getInstance();
        mLblCalorieDescription.setText(String.format(getString(R.string.daily_goal), nf.format(caloriePerDay)));
        mLblCalories.setText(String.format("%d", caloriePerDay));

    }
}
