/*
 * Shows the sleep time info screen. A private preferences flag decides whether this is the first
 * visit. On the first visit a bottom bar appears whose button closes the screen, and the flag is
 * then set. On later visits a back arrow is shown instead. It also darkens the status bar and
 * wires a GoPremiumPresenter that follows the activity's resume and pause.
 */
package com.tellalio.android.sleeptime.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.sleeptime.R;

public class SleepTimeInfoActivity extends AppCompatActivity {

	private GoPremiumPresenter mGoPremiumPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleeptimeinfo);

        // A missing key reads as false, so a fresh install takes the first-visit branch.
        boolean isFirstTimeST = getSharedPreferences("Sleeptime_preferences",
                MODE_PRIVATE).getBoolean("mSetSleeoTime", false);

        if (!isFirstTimeST) {

            RelativeLayout getStarted = (RelativeLayout) findViewById(R.id.bottom_layout);
            getStarted.setVisibility(View.VISIBLE);
            Button btn = (Button) findViewById(R.id.btnStarted);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            SharedPreferences preferences = getSharedPreferences(
                    "Sleeptime_preferences", MODE_PRIVATE);
            Editor editor = preferences.edit();

            // The flag is stored as soon as the screen is shown, not when the button is pressed,
            // so leaving by the system back key still uses up the first visit.
            editor.putBoolean("mSetSleeoTime", true).apply();

        } else {
            initBackArrow();
        }


		// The status bar takes the navigation colour passed through ColorUtils.darkerColor with a
		// factor of 0.2.
		final int navigationColor = ColorUtils.darkerColor(ContextCompat.getColor(this, R.color.navigation_color), 0.2f);
		ColorUtils.setStatusBarColor(this, navigationColor);

		initGoPremiumButton(this);
	}
    private void initBackArrow() {
        CenteredCustomFontView btnBack = (CenteredCustomFontView) findViewById(R.id.activity_with_fragment_arrow);
        btnBack.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
	private void initGoPremiumButton(@NonNull Context context) {
		View goPremiumView = findViewById(R.id.activity_sleeptimeinfo_go_premium);
		mGoPremiumPresenter = new GoPremiumPresenter(context, goPremiumView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This relies on initGoPremiumButton having run in onCreate; before that
		// mGoPremiumPresenter is null.
		mGoPremiumPresenter.onResume();
	}

	@Override
	protected void onPause() {
		// The presenter pauses before the activity's own onPause, the reverse of the order used in
		// onResume.
		mGoPremiumPresenter.onPause();
		super.onPause();
	}

}
