/*
 * Shows five heart-rate training ranges computed from a user profile's resting and maximum heart
 * rate. onCreate reads a shared-preference flag to choose between a get-started bar and a back
 * arrow. It takes the profile from the launching intent or saved state, falling back to the
 * default profile, and gives it to InstantHeartRateSettingsHelper. It then fills the range labels
 * through refreshZones, which derives each boundary with bpmForZone. onSaveInstanceState keeps the
 * profile extra and the bar's visibility, so a recreated screen stays in the same mode.
 */
package com.tellalio.android.instantheartrate.info;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.settings.InstantHeartRateSettingsHelper;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.XMLTypefaceTextView;

public class InstantHeartRateInfoActivity extends AppCompatActivity {
    public static final String EXTRA_USER_PROFILE_TO_EDIT = "InstantHeartRateSettingsActivity:UserProfile";
    private static final String KEY_SHOW_GET_STARTED = "InstantHeartRateInfoActivity:ShowGetStarted";

    XMLTypefaceTextView warmupBPM;
    XMLTypefaceTextView fatburnBPM;
    XMLTypefaceTextView cardioBPM;
    XMLTypefaceTextView extremeBPM;
    XMLTypefaceTextView maxBPM;
    private InstantHeartRateSettingsHelper mSettingsHelper;
    private boolean mUsesDefaultProfile;

    /**
     * The helper must hold a profile, and the five labels must be looked up, before refreshZones
     * runs, since it reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instantheartrate_info);
        SharedPreferences sharedPreferences;
        boolean isFirstTimeIHR;
        sharedPreferences = this.getSharedPreferences("IHR_preferences", MODE_PRIVATE);
        // A missing key reads as false, so the first open ever takes the get-started branch.
        isFirstTimeIHR = sharedPreferences.getBoolean("mSetUserMeasurement", false);

        // On the first open, and when that open is recreated, the get-started bar is shown and the
        // flag is stored as true. Every later open gets the back arrow instead.
        if(!isFirstTimeIHR || (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SHOW_GET_STARTED))) {
            //show get started button here
            RelativeLayout getStarted = (RelativeLayout) findViewById(R.id.bottom_layout);
            getStarted.setVisibility(View.VISIBLE);
            Button btn = (Button) findViewById(R.id.btnStarted);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // RESULT_OK marks the get-started exit. The back arrow finishes without setting
                   // a result, so the caller then sees the default RESULT_CANCELED.
                   setResult(RESULT_OK);
                   finish();
                }
            });
            // apply() writes in the background. Any later fresh open sees true, so a recreation
            // keeps the bar only through the saved-state key.
            sharedPreferences.edit().putBoolean("mSetUserMeasurement", true).apply();
        }else{
            initBackArrow();
        }
        mSettingsHelper = new InstantHeartRateSettingsHelper(this);
        UserProfile userProfile = null;
        if (savedInstanceState == null) {
            // A fresh start reads the profile from the launching intent, and a recreation reads
            // the copy saved in onSaveInstanceState.
            userProfile = getIntent().getParcelableExtra(EXTRA_USER_PROFILE_TO_EDIT);
        } else {
            userProfile = savedInstanceState.getParcelable(EXTRA_USER_PROFILE_TO_EDIT);
        }
        // With no profile passed in, the stored default profile is shown, and mUsesDefaultProfile
        // records that.
        if (userProfile == null) {
            userProfile = UserProfile.getDefaultUserProfile();
            mUsesDefaultProfile = true;
        }
        mSettingsHelper.setUserProfile(userProfile);


        // Set the status bar to a darker version of the navigation color
        int statusBarColor = ColorUtils.darkerColor(getResources().getColor(R.color.instant_heart_rate_navigation_color),
                0.2f);
        ColorUtils.setStatusBarColor(this, statusBarColor);

        warmupBPM = (XMLTypefaceTextView) findViewById(R.id.warmup_bpm);
        fatburnBPM = (XMLTypefaceTextView) findViewById(R.id.fatburn_bpm);
        cardioBPM = (XMLTypefaceTextView) findViewById(R.id.cardio_bpm);
        extremeBPM = (XMLTypefaceTextView) findViewById(R.id.extreme_bpm);
        maxBPM = (XMLTypefaceTextView) findViewById(R.id.max_bpm);
        refreshZones();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the profile from the launching intent, not the helper's. When none was passed, the
        // restored value is null again and the default is reloaded.
        outState.putParcelable(EXTRA_USER_PROFILE_TO_EDIT, getIntent().getParcelableExtra(EXTRA_USER_PROFILE_TO_EDIT));
        // Recording whether the bar is visible keeps a recreated first open in get-started mode,
        // even though the preference flag is already true by then.
        outState.putBoolean(KEY_SHOW_GET_STARTED, findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
    }

    //back arrow that closes this screen
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.activity_with_fragment_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Computes six boundaries from 50 to 100 percent and pairs each with the next into five
     * ranges, so adjacent ranges share an edge. For example, resting 60 and max 190 give a warmup
     * of 125bpm - 138bpm. Both rates must be positive, otherwise every label is cleared.
     */
    void refreshZones(){
        int bpm50 = bpmForZone(50);
        int bpm60 = bpmForZone(60);
        int bpm70 = bpmForZone(70);
        int bpm80 = bpmForZone(80);
        int bpm90 = bpmForZone(90);
        int bpm100 = bpmForZone(100);

        if (mSettingsHelper.getMaxHR() > 0 && mSettingsHelper.getRestingHR() > 0) {
            warmupBPM.setText(String.format("%dbpm - %dbpm", bpm50, bpm60));
            fatburnBPM.setText(String.format("%dbpm - %dbpm", bpm60, bpm70));
            cardioBPM.setText(String.format("%dbpm - %dbpm", bpm70, bpm80));
            extremeBPM.setText(String.format("%dbpm - %dbpm", bpm80, bpm90));
            maxBPM.setText(String.format("%dbpm - %dbpm", bpm90, bpm100));
        } else {
            warmupBPM.setText("");
            fatburnBPM.setText("");
            cardioBPM.setText("");
            extremeBPM.setText("");
            maxBPM.setText("");
        }
    }

    /**
     * Adds the given percentage of the gap between maximum and resting rate to the resting rate.
     * Dividing by 100.0 keeps the fraction, which Math.round rounds half up. For example, resting
     * 62, max 185 and zone 50 give 62 + 123*50/100.0 = 123.5, returned as 124.
     */
    int bpmForZone(int zone) {
        return (int) Math.round(mSettingsHelper.getRestingHR() + (mSettingsHelper.getMaxHR() - mSettingsHelper.getRestingHR()) * zone / 100.0);
    }
}
