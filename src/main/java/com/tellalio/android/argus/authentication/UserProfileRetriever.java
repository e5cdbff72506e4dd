package com.tellalio.android.argus.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;

/**
 * Finds the profile a screen works on, taking the first source that has one, and hands it to the
 * settings helper and the listener on the main thread; saves the edited profile back.
 */
public class UserProfileRetriever {

    public interface UserRetrieveListener {
        void onRetrieved(@NonNull UserProfile userProfile);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final SettingsHelper mSettingsHelper;
    private UserRetrieveListener mRetrieveListener;
    private UserProfile mUserProfile;
    private boolean mUsesDefaultProfile;

    public UserProfileRetriever() {
        this(null);
    }

    public UserProfileRetriever(SettingsHelper settingsHelper) {
        mSettingsHelper = settingsHelper;
    }

    public void setRetrieveListener(UserRetrieveListener retrieveListener) {
        mRetrieveListener = retrieveListener;
    }

    /**
     * The signed-in user's profile, else the one kept without an account.
     */
    public void retrieveCurrentProfile() {
        retrieve(UserProfileSources.LOGGED, UserProfileSources.NOT_LOGGED);
    }

    /**
     * Tries the sources in order; with none holding a profile an empty profile of the user's own
     * is delivered.
     */
    public void retrieve(final UserProfileSources... sourcesInOrder) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                UserProfile userProfile = null;
                for (UserProfileSources source : sourcesInOrder) {
                    if (source != null && (userProfile = forceRetrieve(source)) != null) {
                        break;
                    }
                }
                if (userProfile == null) {
                    userProfile = new UserProfile();
                    mUserProfile = userProfile;
                    mUsesDefaultProfile = true;
                }
                if (mSettingsHelper != null) {
                    mSettingsHelper.setUserProfile(userProfile);
                }
                if (mRetrieveListener != null) {
                    mRetrieveListener.onRetrieved(userProfile);
                }
            }
        });
    }

    /**
     * Reads the source at once, on the calling thread.
     */
    public UserProfile forceRetrieve(UserProfileSources source) {
        UserProfile userProfile = source.getUserProfile();
        if (userProfile != null) {
            mUserProfile = userProfile;
            mUsesDefaultProfile = source.isDefaultProfile();
        }
        return userProfile;
    }

    public boolean hasUserProfile() {
        return mUserProfile != null;
    }

    /**
     * Whether the profile found is the user's own (see {@link UserProfileSources#isDefaultProfile}).
     */
    public boolean usesDefaultProfile() {
        return mUsesDefaultProfile;
    }

    /**
     * Stores the profile (as edited in the settings helper) when it is the user's own, and uploads it
     * when signed in. A profile passed in by another screen is returned by that screen instead.
     */
    public void trySaveProfile(Activity activity) {
        UserProfile userProfile = getCurrentUserProfile();
        if (userProfile == null || !mUsesDefaultProfile) {
            return;
        }
        UserProfile.setDefaultUserProfile(userProfile);
        if (SessionController.getDefaultSession() != null) {
            Intent intent = new Intent(activity, UserProfileSyncService.class);
            intent.putExtra("Action", "Update");
            activity.startService(intent);
        }
    }

    public void saveTo(Bundle outState, String profileKey, String usesDefaultKey) {
        UserProfile userProfile = getCurrentUserProfile();
        if (userProfile != null) {
            outState.putParcelable(profileKey, (Parcelable) userProfile);
        }
        outState.putBoolean(usesDefaultKey, mUsesDefaultProfile);
        outState.putBoolean(profileKey + UserProfileSources.USES_DEFAULT_PROFILE_SUFFIX, mUsesDefaultProfile);
    }

    private UserProfile getCurrentUserProfile() {
        UserProfile edited = mSettingsHelper != null ? mSettingsHelper.getUserProfile() : null;
        return edited != null ? edited : mUserProfile;
    }
}
