package com.tellalio.android.argus.main_menu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when an interstitial ad was last shown anywhere in the app.
 */
public class BasicInterstitialAdController {

    private static final String PREFERENCES_NAME = "INTERSTITIAL_AD_PREFERENCES";
    private static final String KEY_LAST_SHOWN = "LAST_INTERSTITIAL_SHOWN";

    protected final Context mContext;
    protected final SharedPreferences mPreferences;

    public BasicInterstitialAdController(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Milliseconds since the epoch of the last interstitial shown, 0 if none was. */
    public long getLastIntestitialAdShownTimestamp() {
        return mPreferences.getLong(KEY_LAST_SHOWN, 0);
    }

    protected void recordShown(String key, long timestamp) {
        mPreferences.edit().putLong(KEY_LAST_SHOWN, timestamp).putLong(key, timestamp).apply();
    }
}
