/*
 * Handles the clock's start click. When the interstitial controller says an ad is due, the ad is
 * shown and sleep monitoring starts once it is dismissed; otherwise monitoring starts at once
 * through the default handler. Both paths pass the same activity, fragment, alarm time and
 * profile.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.sleeptime.DefaultOnFragmentClockStartClickHandler;
import com.tellalio.android.sleeptime.FragmentClock;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Shows an interstitial ad, when one is due, before the sleep monitoring
 * is started from the main activity screen.
 * </p>
 */

public class MainActivityOnFragmentClockStartClickListener implements FragmentClock.OnFragmentClockStartClickListener
{
    private final DefaultOnFragmentClockStartClickHandler mDefaultOnFragmentClockStartClickHandler;
    /**
     * Held weakly so the listener does not keep the activity alive. A click after the activity has
     * been collected is ignored.
     */
    private final WeakReference<Activity> mWeakActivity;
    private final InterstitialAdController mAdController;
    /**
     * Fixed at construction. MainActivity builds a new listener on each profile retrieval instead
     * of updating this one.
     */
    private UserProfile mUserProfile;

    public MainActivityOnFragmentClockStartClickListener( Activity activity, UserProfile userProfile )
    {
        mUserProfile = userProfile;
        mWeakActivity = new WeakReference<>(activity);
        mDefaultOnFragmentClockStartClickHandler = new DefaultOnFragmentClockStartClickHandler();

        // Configured with the interstitial ad unit string id, a preference name and a delay in
        // minutes read from integer resources.
        mAdController = new InterstitialAdController( activity, R.string.ad_interstitial_id_st, "SLEEP_TIME_INTERSTITIAL_PREFERENCE", activity.getResources().getInteger( R.integer.interstitial_show_delay_in_minutes ) );
    }

    @Override
    public void onFragmentClockStartClick( final FragmentClock fragmentClock, final long alarmTimeMillis )
    {
        final Activity activity = mWeakActivity.get();
        if ( activity != null )
        {
            if ( mAdController.shouldShowInterstitial() )
            {
                // Start is deferred until the ad is dismissed, using the activity captured at
                // click time rather than reading the weak reference again.
                Runnable onInterstitialDismissed = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mDefaultOnFragmentClockStartClickHandler.onFragmentClockStartClick( activity, fragmentClock, alarmTimeMillis, mUserProfile );
                    }
                };
                mAdController.showInterstitialAnd( onInterstitialDismissed );
            }
            else
            {
                mDefaultOnFragmentClockStartClickHandler.onFragmentClockStartClick( activity, fragmentClock, alarmTimeMillis, mUserProfile );
            }
        }
    }
}
