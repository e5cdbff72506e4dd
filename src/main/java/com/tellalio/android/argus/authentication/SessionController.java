/*
 * Holds the logged-in user's session in a static field, saves its user id and access token to a
 * private SharedPreferences file, and notifies observers when it changes. getDefaultSession loads
 * from preferences once per process, and only in the main process. setDefaultSession updates both
 * memory and preferences and notifies observers. Both lock on Session.class, so a lazy load and a
 * set cannot interleave. The static block registers the user id synchronizer and a premium checker
 * at class load, so both follow every later change.
 */
package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.ProcessUtils;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * Keeps the default Session of the logged in user, persists it in
 * SharedPreferences and notifies observers when it changes.
 */
public class SessionController {
    // log tag
    private static final String LOG_TAG = SessionController.class.getSimpleName();

    private static final String SHARED_PREFERENCES_SESSION_NAME = "Session";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * The field is volatile so the unlocked read in getDefaultSession sees the latest value
     * written under the lock.
     */
    private static volatile Session sDefaultSession;
    /**
     * Once this is true, preferences are never re-read. Either method can set it.
     */
    private static volatile boolean sDefaultSessionInitialLoadCompleted;
    private static final SessionPremiumStatusChecker sSessionPremiumStatusChecker = new SessionPremiumStatusChecker();
    private static final LooperAwareObservable<Session> sDefaultSessionChangeObservable = new LooperAwareObservable<>();

    static {
        // Observers that follow every change of the default session
        addDefaultSessionChangeObserver(SessionUserIdSynchronizer.SESSION_OBSERVER);
        addDefaultSessionChangeObserver(sSessionPremiumStatusChecker);
    }

    /**
     * Sets the default session, persists it to the SharedPreferences and
     * notifies the session change observers.
     *
     * @param session
     *            - The new default session
     */
    public static void setDefaultSession(@Nullable Session session) {
        synchronized (Session.class) {
            // Marking the load done here stops a later getDefaultSession from replacing the
            // session just set, including null, with older stored values.
            sDefaultSessionInitialLoadCompleted = true;
            // A null current session always passes this test. So setDefaultSession(null) while
            // already logged out still removes the keys and notifies observers with null, and the
            // premium checker then clears the premium status.
            if (sDefaultSession == null || !sDefaultSession.equals(session)) {
                sDefaultSession = session;
                SharedPreferences sessionSharedPreferences = ApplicationContextProvider
                        .getApplicationContext().getSharedPreferences(
                                SHARED_PREFERENCES_SESSION_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sessionSharedPreferences
                        .edit();
                // A null session removes both keys, so the next process to load finds nothing and
                // stays logged out.
                if (sDefaultSession != null) {
                    editor.putString(KEY_USER_ID, sDefaultSession.getUserId());
                    editor.putString(KEY_ACCESS_TOKEN,
                            sDefaultSession.getAccessToken());
                } else {
                    editor.remove(KEY_USER_ID);
                    editor.remove(KEY_ACCESS_TOKEN);
                }
                // Async
                editor.apply();
                Log.d(LOG_TAG, "Session data changed: notifying observers");
                // Observers are notified while the Session.class lock is still held.
                sDefaultSessionChangeObservable.notifyObservers(session);
            }
        }
    }

    private static class SessionPremiumStatusChecker implements Observer<Session> {
        @Override
        public void update(LooperAwareObservable<Session> observable, Session arg) {
            Log.d(LOG_TAG, "Session data change detected: rechecking whether user has premium status");
            PremiumStatusHandler premiumStatusHandler = new PremiumStatusHandler();
            premiumStatusHandler.checkUserStatus(arg);
        }
    }

    /**
     * Returns the default session, loading it from the SharedPreferences on
     * first access.
     *
     * @return Session - The current default session
     */
    @Nullable
    public static Session getDefaultSession() {
        synchronized (Session.class) {
            if (!sDefaultSessionInitialLoadCompleted) {
                // In any other process this throws, unless setDefaultSession already ran in that
                // process and set the flag.
                ProcessUtils.throwIfNotMainProcess("Session.getDefaultSession() is only accessible from main process");
                SharedPreferences sharedPreferences = ApplicationContextProvider
                        .getApplicationContext().getSharedPreferences(
                                SHARED_PREFERENCES_SESSION_NAME, Context.MODE_PRIVATE);
                String userId = sharedPreferences.getString(KEY_USER_ID, null);
                String accessToken = sharedPreferences.getString(
                        KEY_ACCESS_TOKEN, null);
                // Both values are required. A stored user id with no token leaves the session
                // null.
                if (userId != null && accessToken != null) {
                    sDefaultSession = new Session(userId, accessToken);
                }
                // The flag is set even when nothing was stored, so a missing session is not looked
                // up again on every call.
                sDefaultSessionInitialLoadCompleted = true;
            }
        }
        return sDefaultSession;
    }

    /**
     * Returns if a user is currently logged into the application.
     *
     * @return - Whether a user is logged in or not.
     */
    public static boolean isUserLoggedIn() {
        // The user counts as logged in only with a profile, a session and a non-empty profile id.
        // A profile with an empty id counts as logged out.
        return UserProfileManager.getLoggedUserProfile() != null
                && SessionController.getDefaultSession() != null
                && !TextUtils.isEmpty(UserProfileManager.getLoggedUserProfile()
                .getId());
    }

    public static void addDefaultSessionChangeObserver(Observer<Session> observer) {
        // This overload passes no target Looper; the two-argument overload lets the caller choose
        // one.
        sDefaultSessionChangeObservable.addObserver(observer, null);
    }

    public static void addDefaultSessionChangeObserver(Observer<Session> observer, Looper targetLooper) {
        sDefaultSessionChangeObservable.addObserver(observer, targetLooper);
    }

    public static void deleteDefaultSessionChangeObserver(Observer<Session> observer) {
        sDefaultSessionChangeObservable.deleteObserver(observer);
    }
}
