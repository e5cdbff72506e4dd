/*
 * Base fragment that keeps the user's premium flag current. On resume it asks PremiumStatusHandler
 * for the session's status unless a premium status with a future expiry is cached. It receives the
 * answer through update and stops listening on pause.
 */
package com.tellalio.android.argus.calories.fragment;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.LooperAwareObservable;

import java.util.Date;

public abstract class PremiumOptionFragment extends BaseFragment implements PremiumStatusHandler.PremiumWatcher {

    private static final String LOG_TAG = PremiumOptionFragment.class
            .getSimpleName();

    private boolean isPremium = false;
    private Long expiryTime;

    public boolean isPremium() {
        return isPremium;
    }

    public PremiumOptionFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForPremium();
    }

    public void onPause() {
        PremiumStatusHandler.removePremiumObserver(this);
        super.onPause();
    }

    private void checkForPremium() {
        // Checks again when the user is not premium, when the expiry is unknown or when it has
        // passed; e.g. premium expiring in an hour skips the check.
        if (!isPremium || expiryTime == null
                || expiryTime <= new Date().getTime()) {
            PremiumStatusHandler.addPremiumObserver(this);
            PremiumStatusHandler handler = new PremiumStatusHandler();
            handler.checkUserStatus(SessionController.getDefaultSession());
        }
    }

    /**
     * Override this method to implement fragment-specific logic for handling
     * new premium status
     * 
     * @param newValue
     *            whether or not the user is premium
     */
    public void onUpdatePremiumStatus(boolean newValue) {
    }

    @Override
    public void update(LooperAwareObservable<PremiumStatus> obj, PremiumStatus data) {
        // Subclasses get the new flag through the hook before the expiry is stored.
        isPremium = PremiumStatus.isPremium(data);
        onUpdatePremiumStatus(isPremium);
        if (isPremium && data != null) {
            Date responseExpirationDate = data.getExpirationDate();
            expiryTime = responseExpirationDate != null ? responseExpirationDate
                    .getTime() : null;
        } else {
            // With the expiry cleared, the next resume always checks again.
            expiryTime = null;
        }
    }
}
