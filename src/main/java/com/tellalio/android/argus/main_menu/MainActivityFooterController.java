/*
 * Drives the two bottom AdViews of the main screen. onCreate looks each view up, asks
 * PaidFeaturesPolicyProvider whether ads should show, starts a load only for views that are
 * neither loading nor flagged as loaded, and then shows or hides them. A loaded flag is kept on
 * each view as a tag. onPause and onDestroy clear that flag so the next onCreate loads again. The
 * pause, resume and destroy calls act only on the views collected by the latest onCreate.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.AdUtils;
import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Manages the ad views {@link R.id#ad_view_banner}
 * and {@link R.id#ad_view_banner_2} in the bottom of Main Activity screen.
 * </p>
 */

public class MainActivityFooterController
{
    private static final String LOG_TAG = MainActivityFooterController.class.getSimpleName();
    /**
     * Tag key under which each AdView keeps its loaded flag, read by isLoaded and written by
     * setLoaded.
     */
    private static final int LOADED_KEY = "LOADED_KEY".hashCode();

    private static final int[] AD_IDS = new int[]{ R.id.ad_view_banner, R.id.ad_view_banner_2};

    private List<AdView> mAdViews = new ArrayList<>();

    /**
     * Clears the list first, so it holds only the views found in this call. Views missing from the
     * layout are logged and skipped.
     */
    public synchronized void onCreate(Activity activity, UserProfile userProfile )
    {
        if ( activity == null )
        {
            return;
        }

        mAdViews.clear();

        boolean shouldShowAds = PaidFeaturesPolicyProvider.from(activity).shouldShowAds();
        for ( int id : AD_IDS )
        {
            final AdView adView = (AdView) activity.findViewById( id );

            if ( adView == null )
            {
                Log.d( LOG_TAG, String.format("AdView with ID %d was not found in activity %s", id, activity ) );
                continue;
            }

            // Skips views already loading or flagged as loaded, so a repeated call, such as on
            // each page change, does not request a new ad.
            if ( shouldShowAds && ( !adView.isLoading() && !isLoaded(adView) ) )
            {
                adView.loadAd( AdUtils.buildAdRequestForCurrentUser( userProfile ) );
            }

            // The flag follows the policy even when no load started. With ads hidden it stays
            // false, so a later call that allows ads will load them.
            setLoaded(adView, shouldShowAds);
            mAdViews.add( adView );
        }

        setAdsVisibility( activity, shouldShowAds );
    }

    /**
     * Looks the views up again rather than using mAdViews, so it works even before onCreate.
     * Hidden views are paused before being set to GONE.
     */
    public void setAdsVisibility( Activity activity, boolean visible )
    {
        if ( activity == null )
        {
            return;
        }

        for ( int id : AD_IDS )
        {
            final AdView adView = (AdView) activity.findViewById( id );

            if ( adView == null )
            {
                Log.d(LOG_TAG, String.format("AdView with ID %d was not found in activity %s", id, activity));
                continue;
            }

            if ( !visible )
            {
                adView.pause();
            }
            adView.setVisibility( visible ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Clearing the flag means the next onCreate loads each view again unless it is still loading.
     */
    public void onPause ( Activity activity )
    {
        for ( AdView adView : mAdViews )
        {
            adView.pause();
            setLoaded(adView, false);
        }
    }

    public void onResume ( Activity activity )
    {
        for ( AdView adView : mAdViews )
        {
            adView.resume();
        }
    }

    /**
     * Destroys the tracked views and empties the list, so a later pause or resume touches nothing
     * until onCreate runs again.
     */
    public void onDestroy( Activity activity )
    {
        for ( AdView adView : mAdViews )
        {
            adView.destroy();
            setLoaded(adView, false);
        }
        mAdViews.clear();
    }

    private void setLoaded(AdView adView, boolean isLoaded )
    {
        adView.setTag(LOADED_KEY, isLoaded );
    }

    /**
     * A missing or non-Boolean tag counts as not loaded.
     */
    private boolean isLoaded( AdView adView )
    {
        Object key = adView.getTag(LOADED_KEY);
        return key instanceof Boolean && (Boolean)key;
    }
}
