/*
 * Ties one view's visibility to the paid-features policy and keeps it current by watching premium
 * status between onResume and onPause. Visibility is recomputed on construction, on resume and on
 * each status update. The owner must pair onResume with onPause so the registration is removed
 * again.
 */
package com.tellalio.android.argus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;
import com.tellalio.android.argus.utils.LooperAwareObservable;

/**
 * Shows the "go premium" icon while the paid features are locked; a tap opens the paid app's
 * store page.
 */
public class GoPremiumPresenter implements PremiumStatusHandler.PremiumWatcher, View.OnClickListener {

    private static final String PAID_PACKAGE_ID = "com.tellalio.android.sleeptime.paid";

    private final Context mContext;
    private final View mView;

    public GoPremiumPresenter(Context context, View view) {
        mContext = context;
        mView = view;
        // A null view is allowed: no listener is set and refresh does nothing.
        if (mView != null) {
            mView.setOnClickListener(this);
        }
        refresh();
    }

    public void onResume() {
        PremiumStatusHandler.addPremiumObserver(this);
        // Refreshes here too, because status changes made while paused were not observed.
        refresh();
    }

    public void onPause() {
        PremiumStatusHandler.removePremiumObserver(this);
    }

    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        refresh();
    }

    @Override
    public void onClick(View v) {
        // Tries the store app's market: scheme first. When no activity handles it, the web store
        // page opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PAID_PACKAGE_ID));
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + PAID_PACKAGE_ID)));
        }
    }

    private void refresh() {
        if (mView != null && mContext != null) {
            // The icon shows exactly when shouldShowAds is true, so the rule that turns ads on
            // also shows the upsell.
            mView.setVisibility(PaidFeaturesPolicyProvider.from(mContext).shouldShowAds() ? View.VISIBLE : View.GONE);
        }
    }
}
