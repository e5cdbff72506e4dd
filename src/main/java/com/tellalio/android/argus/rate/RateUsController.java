/*
 * Decides when to prompt the user to rate the app, and shows the prompt. shouldShowRateUsDialog
 * first resets per-version data when RateUsSharedPreferences reports an update. It then refuses if
 * rate was already pressed, an interstitial ad showed in the last five minutes, or the dialog was
 * already shown for this version. Otherwise it requires both the quarantine period since the reset
 * and enough significant events. showRateUsDialog displays the dialog and marks it shown.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;

import com.tellalio.android.argus.main_menu.BasicInterstitialAdController;
import com.tellalio.android.argus.utils.Log;

public class RateUsController {

    /**
     * Also read by RateUsSharedPreferences, which stops recording new events once this many are
     * stored.
     */
    public static final int EVENTS_COUNT_TO_SHOW_RATE_US = 3;
    /**
     * Seconds, multiplied by 1000 in isPastQuarantinePeriod: 259200 s is 72 hours.
     */
    private static final long TIME_TO_SHOW_RATE_US = 259200;
    private static final int INTERSTITIAL_QUARANTINE_MINUTES= 5;
    private static final String LOG_TAG = RateUsController.class.getSimpleName();
    private final BasicInterstitialAdController mInterstitialAdController;
    private final RateUsSharedPreferences mRateUsSharedPreferences;
    private final RateUsDialogPresenter mRateUsDialogPresenter;

    public RateUsController(Context context) {
        mInterstitialAdController = new BasicInterstitialAdController(context);
        mRateUsSharedPreferences = new RateUsSharedPreferences(context);
        mRateUsDialogPresenter = new RateUsDialogPresenter();
    }

    public boolean shouldShowRateUsDialog() {

        boolean shouldShow = false;

        // Runs before the checks so they read reset values. Right after a reset the update
        // timestamp is now, so isPastQuarantinePeriod is false and the first call after an update
        // never shows the dialog.
        if (mRateUsSharedPreferences.wasApplicationUpdated()) {
            mRateUsSharedPreferences.resetVersionData();
            Log.d(LOG_TAG, "Application update occurs: version data reset");
        }

        if (mRateUsSharedPreferences.wasRateButtonPressed()) {
            Log.d(LOG_TAG, "User already rated this application: \"rate us\" screen shouldn't be shown");
        } else if (wasInterstitialAdVisibleRecently()) {
            Log.d(LOG_TAG, "Interstitial ad was visible recently: \"rate us\" screen shouldn't be shown");
        } else if (mRateUsSharedPreferences.wasRateUsDialogVisible()) {
            Log.d(LOG_TAG, "Rate us dialog was visible for this application version: \"rate us\" screen shouldn't be shown");
        } else {
            // Both conditions are needed: for example, three events but only 10 hours since the
            // reset gives false.
            if (isPastQuarantinePeriod() && shouldShowDueToEventsCount()) {
                shouldShow = true;
            }
        }

        return shouldShow;
    }

    public void showRateUsDialog(TechnicalSupportPresenter.Screen screen) {
        mRateUsDialogPresenter.showDialog(screen);
        // Marked shown as soon as the dialog is displayed, before any answer, so
        // wasRateUsDialogVisible blocks it for the rest of this version.
        mRateUsSharedPreferences.rateDialogShowed();
    }

    public void reportSignificantEvent(String remoteId) {
        mRateUsSharedPreferences.reportSignificantEvent(remoteId);
    }

    private boolean shouldShowDueToEventsCount() {
        boolean shouldShow = (mRateUsSharedPreferences.getSignificantEventSize() >= EVENTS_COUNT_TO_SHOW_RATE_US);
        Log.d(LOG_TAG, "shouldShowDueToEventsCount: " + shouldShow);

        return shouldShow;

    }

    private boolean isPastQuarantinePeriod() {
        long timestamp = System.currentTimeMillis();
        // Example: reset at T and now at T + 259200000 ms gives exactly the threshold, which
        // counts as past because of >=.
        boolean isPast = (timestamp - mRateUsSharedPreferences.getTimestampOfVersionUpdate()) >= TIME_TO_SHOW_RATE_US * 1000;

        Log.d(LOG_TAG, "isPastQuarantinePeriod: " + isPast);

        return isPast;
    }

    private boolean wasInterstitialAdVisibleRecently() {
        long currentTime = System.currentTimeMillis();
        long interstitialLastShownTime = mInterstitialAdController.getLastIntestitialAdShownTimestamp();
        // 5 * 60 * 1000 = 300000 ms; an ad exactly that old still counts as recent because of <=.
        return (currentTime - interstitialLastShownTime) <= INTERSTITIAL_QUARANTINE_MINUTES * 60 * 1000;
    }

}
