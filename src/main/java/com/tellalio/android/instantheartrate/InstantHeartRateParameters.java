package com.tellalio.android.instantheartrate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored state of the heart-rate measurement screens.
 */
public class InstantHeartRateParameters {
    private static final String KEY_LAUNCHED = "heartRateMeasurementLaunched";
    private final SharedPreferences mPreferences;

    public InstantHeartRateParameters(Context context) {
        mPreferences = context.getSharedPreferences("IHR_preferences", Context.MODE_PRIVATE);
    }

    /** True only on the first call ever, which records the launch. */
    public boolean isFirstLaunch() {
        if (mPreferences.getBoolean(KEY_LAUNCHED, false)) {
            return false;
        }
        mPreferences.edit().putBoolean(KEY_LAUNCHED, true).apply();
        return true;
    }
}
