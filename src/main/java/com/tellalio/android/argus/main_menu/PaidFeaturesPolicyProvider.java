/*
 * Decides which paid features apply, from the build's isFree boolean resource and the current
 * user's premium status. The two answers are exact opposites: shouldUnlockTimeSpans is !isFree ||
 * isPremium, the negation of shouldShowAds. For example, a free build with a non-premium user
 * shows ads and locks time spans. A paid build, or a premium user, hides ads and unlocks them.
 * Each decision is logged at debug level.
 */
package com.tellalio.android.argus.main_menu;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;

import junit.framework.Assert;

/**
 * <p>
 * Represents provider of policies for unlocking paid features.
 * </p>
 */

public class PaidFeaturesPolicyProvider
{
    private static final String LOG_TAG = PaidFeaturesPolicyProvider.class.getSimpleName();
    /**
     * Only the Resources are kept, so the provider holds no reference to the context itself.
     */
    private final Resources resources;

    /**
     * Returns a new provider on each call. Premium status is re-read on every decision, so results
     * are never cached.
     */
    public static PaidFeaturesPolicyProvider from( @NonNull Context context )
    {
        return new PaidFeaturesPolicyProvider(context);
    }

    public boolean shouldShowAds() {
        boolean isFree = isFreeVersion();
        boolean isPremium = PremiumStatus.isPremium(UserProfile.getPremiumStatus());
        boolean shouldShowAds = isFree && !isPremium;

        String message = String.format("Deciding to %s ads. Is the app free? %s. Is user of premium status? %s", shouldShowAds ? "show" : "hide", isFree, isPremium);
        Log.d(LOG_TAG, message);

        return shouldShowAds;
    }

    public boolean shouldUnlockTimeSpans() {
        boolean isFree = isFreeVersion();
        boolean isPremium = PremiumStatus.isPremium(UserProfile.getPremiumStatus());
        boolean shouldUnlockTimeSpans = !isFree || isPremium;

        String message = String.format("Deciding to %s time spans. Is the app free? %s. Is user of premium status? %s", shouldUnlockTimeSpans ? "unlock" : "lock", isFree, isPremium);
        Log.d(LOG_TAG, message);

        return shouldUnlockTimeSpans;
    }

    private PaidFeaturesPolicyProvider( Context context )
    {
        // Fails with a JUnit AssertionFailedError when context is null, before getResources would
        // be called.
        Assert.assertNotNull( "context can't be null", context);
        resources = context.getResources();
    }

    private boolean isFreeVersion()
    {
        return resources.getBoolean(R.bool.isFree);
    }
}
