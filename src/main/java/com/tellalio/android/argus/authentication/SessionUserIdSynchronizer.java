package com.tellalio.android.argus.authentication;

import android.os.Handler;
import android.os.Looper;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * Keeps the default session's user id equal to the signed-in profile's id, so the stored session
 * names the user it belongs to. Runs on the main thread after the change that triggered it, outside
 * the session and profile locks.
 */
final class SessionUserIdSynchronizer {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static final Runnable SYNCHRONIZE = new Runnable() {
        @Override
        @SuppressWarnings("deprecation")
        public void run() {
            Session session = SessionController.getDefaultSession();
            UserProfile userProfile = UserProfileManager.getLoggedUserProfile();
            if (session != null && userProfile != null && !TextUtils.isEmpty(userProfile.getId())
                    && !userProfile.getId().equals(session.getUserId())) {
                SessionController.setDefaultSession(new Session(userProfile.getId(), session.getAccessToken()));
            }
        }
    };

    static final Observer<Session> SESSION_OBSERVER = new Observer<Session>() {
        @Override
        public void update(LooperAwareObservable<Session> observable, Session session) {
            schedule();
        }
    };

    static final Observer<UserProfile> PROFILE_OBSERVER = new Observer<UserProfile>() {
        @Override
        public void update(LooperAwareObservable<UserProfile> observable, UserProfile userProfile) {
            schedule();
        }
    };

    private SessionUserIdSynchronizer() {
    }

    private static void schedule() {
        sMainHandler.removeCallbacks(SYNCHRONIZE);
        sMainHandler.post(SYNCHRONIZE);
    }
}
