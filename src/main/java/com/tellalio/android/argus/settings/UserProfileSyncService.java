/*
 * Keeps the profile the server last confirmed as JSON in its own shared preferences and uploads
 * only the fields of the current profile that differ from it. onHandleIntent runs on the service's
 * worker thread and either stores the current profile as the server's or uploads the changes.
 * forcedUploadOfUserProfile can also be called directly and stores the server's reply as the new
 * baseline after each successful upload. Both writers lock the class, so an upload and a reset do
 * not interleave their reads and writes of the stored profile.
 */
package com.tellalio.android.argus.settings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.IOException;

/**
 * Uploads the signed-in user's profile changes: the fields that differ from the profile last known
 * to the server. Extra "Action": "Update" uploads, "Reset last uploaded" takes the current profile
 * as the server's (after sign-in or sign-out).
 */
public class UserProfileSyncService extends IntentService {
    private static final String LOG_TAG = "UserProfileSyncService";
    private static final String EXTRA_ACTION = "Action";
    private static final String ACTION_UPDATE = "Update";
    private static final String ACTION_RESET_LAST_UPLOADED = "Reset last uploaded";
    private static final String SHARED_PREFERENCES_NAME = "UserProfileSync";
    private static final String KEY_LAST_UPLOADED_PROFILE = "last_uploaded_profile";

    public UserProfileSyncService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves the action null, so nothing happens.
        String action = intent != null ? intent.getStringExtra(EXTRA_ACTION) : null;
        UserProfile loggedUserProfile = SessionController.getDefaultSession() != null ? UserProfile.getDefaultUserProfile() : null;
        // Runs even when nobody is signed in; the profile is then null and the stored baseline is
        // removed.
        if (ACTION_RESET_LAST_UPLOADED.equals(action)) {
            setLastUploadedUserProfile(loggedUserProfile);
        } else if (ACTION_UPDATE.equals(action) && loggedUserProfile != null) {
            try {
                forcedUploadOfUserProfile(loggedUserProfile);
            } catch (APIException e) {
                // The baseline is left unchanged, so the next upload's difference still holds
                // these fields.
                Log.w(LOG_TAG, "Could not upload user profile, will retry with the next update", e);
            }
        }
    }

    /**
     * Uploads, on the calling thread, the fields of userProfile the server does not have yet.
     *
     * @return the profile as the server now holds it (userProfile itself when nothing changed)
     */
    public static synchronized UserProfile forcedUploadOfUserProfile(UserProfile userProfile) throws APIException {
        Session session = SessionController.getDefaultSession();
        if (session == null) {
            // Checked first, so no difference is computed and nothing is stored without a session.
            throw new APIException("No user is signed in");
        }
        UserProfile difference = UserProfile.generateDifferenceUserProfile(getLastUploadedUserProfile(), userProfile);
        // A null difference means nothing changed, so no request is made.
        if (difference == null) {
            return userProfile;
        }
        // If the request throws APIException, the baseline is not updated.
        UserProfile uploadedUserProfile = API.getInstance().callRequest(new UpdateUserProfileRequest(session, difference));
        // The server's reply, not the local profile, becomes the baseline, so fields the server
        // changed are not sent back.
        setLastUploadedUserProfile(uploadedUserProfile);
        return uploadedUserProfile;
    }

    private static SharedPreferences getSharedPreferences() {
        return ApplicationContextProvider.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static UserProfile getLastUploadedUserProfile() {
        String json = getSharedPreferences().getString(KEY_LAST_UPLOADED_PROFILE, null);
        try {
            // Missing or unreadable JSON both count as having no baseline.
            return json != null ? ObjectMapperProvider.getSharedJsonInstance().readValue(json, UserProfile.class) : null;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not read the last uploaded user profile", e);
            return null;
        }
    }

    private static synchronized void setLastUploadedUserProfile(UserProfile userProfile) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        try {
            if (userProfile != null) {
                editor.putString(KEY_LAST_UPLOADED_PROFILE, ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(userProfile));
            } else {
                editor.remove(KEY_LAST_UPLOADED_PROFILE);
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Could not store the last uploaded user profile", e);
            // A profile that cannot be written is dropped rather than keeping an older baseline.
            editor.remove(KEY_LAST_UPLOADED_PROFILE);
        }
        // commit writes synchronously, so the new baseline is saved before an upload returns.
        editor.commit();
    }
}
