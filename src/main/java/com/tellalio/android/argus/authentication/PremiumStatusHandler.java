package com.tellalio.android.argus.authentication;

import android.os.Looper;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.PremiumStatusRequest;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;

/**
 * Encapsulates logic associated with resolving & maintaining the premium status
 * of a user.
 */
public class PremiumStatusHandler {
    private static final String LOG_TAG = PremiumStatusHandler.class
            .getSimpleName();
    /**
     * Static, so every handler instance reports to the same observers. SessionController creates a
     * new handler for each session change, and registrations still persist across them.
     */
    private static final LooperAwareObservable<PremiumStatus> premiumStatusObservers = new LooperAwareObservable<>();

    /**
     * Premium status handler. Class that extends this interface can observe
     * changes in premium status.
     */
    public interface PremiumWatcher extends Observer<PremiumStatus> {
    }

    /**
     * Asynchronously checks if the user belonging to this session has a premium
     * status.
     *
     * @param session the session to check, or null to clear the premium status
     */
    public void checkUserStatus(Session session) {
        // A null session clears the status right away, with no API call.
        if (session == null) {
            Log.e(LOG_TAG,
                    "Requested checking whether user is premium, but no Session instance passed to the handler");
            setPremiumStatus(null);
        } else {
            // The result arrives later through one of the two callbacks. Each callback ends in
            // setPremiumStatus.
            API.getInstance().asyncCallRequest(new PremiumStatusRequest(session),
                    new API.OnAPIAsyncResponse<PremiumStatus>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<PremiumStatus> request, PremiumStatus response) {
                            Log.d(LOG_TAG, "Successfully retrieved premium status as: " + response.isPremium());
                            setPremiumStatus(response);
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<PremiumStatus> request, APIException exception) {
                            Log.e(LOG_TAG, "Failed to determine whether user is premium due to an API error",
                                    exception);
                            // A failed request is passed on as a null status, the same value used
                            // when there is no session.
                            setPremiumStatus(null);
                        }
                    });
        }
    }

    /**
     * Sets the {@link com.tellalio.android.argus.api.model.PremiumStatus} value
     * for this handler. Also notifies any {@link PremiumWatcher} of this object
     * regarding premium status change.
     *
     * @param value - New premium value to set.
     */
    private void setPremiumStatus(@Nullable PremiumStatus value) {
        // Retrieve the user profile pertaining to this session
        UserProfile realProfile = UserProfileManager.getLoggedUserProfile();
        // With no logged-in profile the status is not stored. Observers are still notified, so
        // listeners get every result whether or not a profile exists.
        if (realProfile == null) {
            String message = "Unable to set premium status because user profile is not defined. ";
            // Only a premium result without a profile is logged as an error. A non-premium one is
            // expected, for example after logout.
            if (PremiumStatus.isPremium(value)) {
                message += "Even though premium status seems to actually apply in this case - implementation error!";
                Log.e(LOG_TAG, message);
            } else {
                Log.d(LOG_TAG, message);
            }
            // And notify observers that the status has been changed
            premiumStatusObservers.notifyObservers(value);
        } else {
            Log.d(LOG_TAG, String.format("Setting premium value to %s on user profile: %s", value, realProfile));
            // Written before observers are notified, so a listener reading
            // UserProfile.getPremiumStatus() inside update sees the new value.
            UserProfile.setPremiumStatus(value);

            // And notify observers that the status has been changed
            premiumStatusObservers.notifyObservers(value);
        }
    }

    /**
     * Adds a {@link PremiumWatcher} for this {@link PremiumStatusHandler}
     *
     * @param observer the observer to add
     */
    public static void addPremiumObserver(Observer<PremiumStatus> observer) {
        Looper mainThreadLooper = Looper.getMainLooper();
        // Later notifications are delivered on the main looper.
        premiumStatusObservers.addObserver(observer, mainThreadLooper);
        // Subscribers should always receive initial notification of premium
        // status
        observer.update(premiumStatusObservers, UserProfile.getPremiumStatus());
    }

    /**
     * Removes the specified {@link PremiumWatcher} from this
     * {@link PremiumStatusHandler}
     *
     * @param observer the observer to remove
     */
    public static void removePremiumObserver(Observer<PremiumStatus> observer) {
        premiumStatusObservers.deleteObserver(observer);
    }
}
