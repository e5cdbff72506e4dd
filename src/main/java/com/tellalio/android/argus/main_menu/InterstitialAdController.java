package com.tellalio.android.argus.main_menu;

import android.content.Context;

import com.tellalio.android.argus.utils.Log;

/**
 * Shows an interstitial ad of one ad unit before an action, to users who see ads, at most once per show delay.
 * This build has no interstitial ad SDK (the Play services ads stand-in shows nothing), so showing takes no
 * screen time: it records the showing and runs the action at once.
 */
public class InterstitialAdController extends BasicInterstitialAdController {

    private static final String LOG_TAG = InterstitialAdController.class.getSimpleName();

    private final String mAdUnitId;
    private final String mPreferenceKey;
    private final long mShowDelayMillis;

    public InterstitialAdController(Context context, int adUnitIdResId, String preferenceKey, int showDelayMinutes) {
        super(context);
        mAdUnitId = context.getString(adUnitIdResId);
        mPreferenceKey = preferenceKey;
        mShowDelayMillis = showDelayMinutes * 60000L;
    }

    public boolean shouldShowInterstitial() {
        return PaidFeaturesPolicyProvider.from(mContext).shouldShowAds()
                && System.currentTimeMillis() - mPreferences.getLong(mPreferenceKey, 0) >= mShowDelayMillis;
    }

    /** Shows the interstitial, then runs afterDismissed once it is closed. */
    public void showInterstitialAnd(Runnable afterDismissed) {
        Log.d(LOG_TAG, "Interstitial of ad unit " + mAdUnitId + " shown");
        recordShown(mPreferenceKey, System.currentTimeMillis());
        afterDismissed.run();
    }
}
