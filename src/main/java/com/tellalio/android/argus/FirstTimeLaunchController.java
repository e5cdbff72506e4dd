package com.tellalio.android.argus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalio.android.argus.main_menu.MainActivity;

/**
 * Decides whether the app start asks for sign-in: a user who skipped it is asked again only after
 * a week.
 */
public class FirstTimeLaunchController {
    private static final String SHARED_PREFERENCES_NAME = "FirstTimeLaunch";
    private static final String KEY_REMIND_ME_LATER_TIMESTAMP = "remind_me_later_timestamp";
    private static final long REMIND_ME_LATER_PERIOD_MS = 7L * 24 * 60 * 60 * 1000;

    private final Activity mActivity;
    private final SharedPreferences mSharedPreferences;

    public FirstTimeLaunchController(Activity activity) {
        mActivity = activity;
        mSharedPreferences = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Remembers the skip; when the sign-in screen was the whole task (app start), the main screen
     * opens in its place.
     */
    public void remindMeLater() {
        mSharedPreferences.edit().putLong(KEY_REMIND_ME_LATER_TIMESTAMP, System.currentTimeMillis()).apply();
        if (mActivity.isTaskRoot()) {
            mActivity.startActivity(new Intent(mActivity, MainActivity.class));
        }
    }

    public boolean isSignInPromptDue() {
        long skipped = mSharedPreferences.getLong(KEY_REMIND_ME_LATER_TIMESTAMP, 0);
        long now = System.currentTimeMillis();
        return skipped == 0 || skipped > now || now - skipped >= REMIND_ME_LATER_PERIOD_MS;
    }
}
