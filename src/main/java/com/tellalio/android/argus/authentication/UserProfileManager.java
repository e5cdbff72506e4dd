package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.db.simple.PersistentProperties;
import com.tellalio.android.argus.db.simple.PersistentPropertiesProvider;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.ProcessUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

/**
 * Custom UserProfile manager class that is used to retrieve and store user profiles.
 * Should be used only when UserProfile setting or initialization is required.
 */
public class UserProfileManager {

    // Legacy Application SharedPreferences file name
    private static final String LEGACY_SHARED_PREFERENCES_USER_PROFILE_NAME = "UserProfile";

    // Name of the file where default UserProfile is going to be saved
    private static final String PERSISTENT_PREFERENCES_USER_PROFILE_NAME = "UserProfile";
    private static final String PERSISTENT_PREFERENCES_NON_LOGGED_USER_PROFILE_NAME = "UserProfileNonLogged";
    /**
     * Profiles live at <filesDir>/prefs/<name>.smile, e.g. prefs/UserProfileNonLogged.smile.
     * prefs/UserProfile.smile shares the name "UserProfile" with the legacy SharedPreferences
     * file, but it is a separate file.
     */
    private static final String PERSISTENT_PREFERENCES_DIRECTORY = "prefs";
    private static final String PERSISTENT_PREFERENCES_FILE_EXTENSION = ".smile";
    /**
     * Base path used only when no application context is available.
     */
    private static final String APPLICATIONS_DIRECTORY = "/data/data/";

    private static final String KEY_USER_PROFILE = "userProfile";
    private static final String KEY_USER_PROFILE_NON_LOGGED = "userProfileNonLogged";
    private static final String LOG_TAG = UserProfileManager.class.getSimpleName();
    private static final UserProfilePremiumStatusChecker sUserProfilePremiumStatusChecker = new UserProfilePremiumStatusChecker();
    private static final LooperAwareObservable<UserProfile> sLoggedUserProfileChangeObservable = new LooperAwareObservable<>();

    private static File sDefaultUserProfileFile;
    private static File sDefaultUserProfileFileNonLogged;
    private static volatile UserProfile sUserProfile;
    private static volatile UserProfile sNonLoggedUserProfile;
    /**
     * setLoggedUserProfile also sets this flag, so a set before the first get skips the legacy
     * migration and the file read.
     */
    private static volatile boolean sUserProfileInitialLoadCompleted;

    // Static initialization registers shared observers that have to always be notified whenever sLoggedUserProfileChangeObservable gets notified
    static {
        // Registered once at class load, so these run on every logged profile change, ahead of any
        // observer added later.
        sLoggedUserProfileChangeObservable.addObserver(SessionUserIdSynchronizer.PROFILE_OBSERVER, null);
        sLoggedUserProfileChangeObservable.addObserver(sUserProfilePremiumStatusChecker, null);
    }

    /**
     * On setting default UserProfile - store provided instance of UserProfile data.
     * Triggers sLoggedUserProfileChangeObservable notification.
     * If a profile is being reset to same state (identical or equal) it is ignored.
     *
     * @param loggedUserProfile UserProfile data
     */
    public static synchronized void setLoggedUserProfile(@Nullable UserProfile loggedUserProfile) {
        // Premium status is cleared before the equality check, so even repeating null resets it.
        if (loggedUserProfile == null) {
            // Treat a null-value logged profile as a non-premium user
            UserProfile.setPremiumStatus(null);
        }

        // Marked complete before the no-op return, so a later get never replaces this value with
        // stored data.
        boolean wasLoaded = sUserProfileInitialLoadCompleted;
        sUserProfileInitialLoadCompleted = true;
        // If it is the same instance or both are not null and savedUserProfile.equals(userProfile) then ignore
        if (wasLoaded && (sUserProfile == loggedUserProfile || (sUserProfile != null && sUserProfile.equals(loggedUserProfile)))) {
            Log.i(LOG_TAG, "Ignored an attempt to reset default User profile to the same value as already set");
            return;
        }

        sUserProfile = loggedUserProfile != null ? new UserProfile(loggedUserProfile) : null;
        PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getLoggedUserProfileFile());
        PersistentProperties.Editor editor = persistentProperties.edit();

        if (null != sUserProfile)
            editor.putObject(KEY_USER_PROFILE, sUserProfile);
        else {
            editor.remove(KEY_USER_PROFILE);
        }
        editor.apply();
        // Observers receive the caller's instance, not the cached one, after the write has been
        // queued with apply().
        sLoggedUserProfileChangeObservable.notifyObservers(loggedUserProfile);
    }

    /**
     * On setting Non Logged UserProfile - store provided instance of UserProfile data
     *
     * @param profile UserProfile data
     */
    public static void setNonLoggedUserProfile(UserProfile profile) {
        // Unlike the logged setter, this one does no equality check, sends no notification and
        // takes no lock.
        sNonLoggedUserProfile = profile != null ? new UserProfile(profile) : null;
        PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getNonLoggedUserProfileFile());
        PersistentProperties.Editor editor = persistentProperties.edit();

        if (sNonLoggedUserProfile != null)
            editor.putObject(KEY_USER_PROFILE_NON_LOGGED, sNonLoggedUserProfile);
        else {
            editor.remove(KEY_USER_PROFILE_NON_LOGGED);
        }
        editor.apply();
    }

    /**
     * Adds an observer notified whenever the logged user profile changes.
     */
    public static void addLoggedUserProfileChangeObserver(Observer<UserProfile> observer) {
        sLoggedUserProfileChangeObservable.addObserver(observer, null);
    }

    /**
     * Removes an observer of logged user profile changes.
     */
    public static void deleteLoggedUserProfileChangeObserver(Observer<UserProfile> observer) {
        sLoggedUserProfileChangeObservable.deleteObserver(observer);
    }

    /**
     * Getting logged UserProfile from the stored file, migrating it from legacy SharedPreferences on first load.
     *
     * @return copy of the UserProfile that is stored in the settings
     */
    @Deprecated
    @Nullable
    protected static synchronized UserProfile getLoggedUserProfile() {
        // First load only, and only in the main process. It moves a profile stored as JSON in the
        // legacy SharedPreferences into the new file.
        if (!sUserProfileInitialLoadCompleted) {
            ProcessUtils.throwIfNotMainProcess("UserProfileManager.getLoggedUserProfile() is only accessible from main process");
            boolean loadedFromOldStorage = false;
            SharedPreferences sp = ApplicationContextProvider.getApplicationContext().getSharedPreferences(LEGACY_SHARED_PREFERENCES_USER_PROFILE_NAME, Context.MODE_PRIVATE);
            String userProfileJSON = sp.getString(KEY_USER_PROFILE, null);
            if (null != userProfileJSON) {
                ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
                try {
                    sUserProfile = mapper.readValue(userProfileJSON, UserProfile.class);
                    loadedFromOldStorage = true;
                } catch (Throwable ex) {
                    Log.e(LOG_TAG, "Could not parse UserProfile from string \"" + userProfileJSON + "\"!", ex);
                }
            }

            // "Upgrade" current settings to new method
            sp.edit().clear().apply(); // clear cached values to avoid any issues with double loading
            // Legacy prefs are cleared whether or not parsing succeeded, so migration runs at most
            // once. After a parse failure the new file is read instead.
            PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getLoggedUserProfileFile());

            // A migrated profile is written to the new file; otherwise the new file is the source.
            if (loadedFromOldStorage) {
                persistentProperties.edit().putObject(KEY_USER_PROFILE, sUserProfile).apply();
            } else {
                sUserProfile = persistentProperties.getObject(KEY_USER_PROFILE, UserProfile.class, null);
            }
            sUserProfileInitialLoadCompleted = true;
        }
        // Callers get a new instance, never the cached field.
        return sUserProfile != null ? new UserProfile(sUserProfile) : null;
    }

    /**
     * Getting non logged UserProfile from the stored file.
     *
     * @return UserProfile that is stored in the settings
     */
    @Nullable
    protected static UserProfile getNonLoggedUserProfile() {
        PersistentProperties persistentProperties = PersistentPropertiesProvider.getInstance(getNonLoggedUserProfileFile());
        // Reads the file on every call and overwrites the cache.
        sNonLoggedUserProfile = persistentProperties.getObject(KEY_USER_PROFILE_NON_LOGGED, UserProfile.class, null);
        return sNonLoggedUserProfile;
    }

    /**
     * Retrieve (or create if needed) a file for storing default user profile.
     *
     * @return File object that defines a file for writing default user profile or null if it could not be created.
     */
    private static File getLoggedUserProfileFile() {
        // The resolved path is cached in the static field and reused on later calls.
        sDefaultUserProfileFile = getUserProfile(sDefaultUserProfileFile, PERSISTENT_PREFERENCES_USER_PROFILE_NAME);
        return sDefaultUserProfileFile;
    }

    /**
     * Retrieve (or create if needed) a file for storing non logged user profile.
     *
     * @return File object that defines a file for writing non logged user profile or null if it could not be created.
     */
    private static File getNonLoggedUserProfileFile() {
        sDefaultUserProfileFileNonLogged = getUserProfile(sDefaultUserProfileFileNonLogged, PERSISTENT_PREFERENCES_NON_LOGGED_USER_PROFILE_NAME);
        return sDefaultUserProfileFileNonLogged;
    }

    /**
     * Retrieve (or create if needed) a file for storing user profile.
     *
     * @param file        current file to store user profile data
     * @param profileName profile file name type
     * @return File instance with user profile inside
     */
    private static File getUserProfile(File file, String profileName) {
        if (file == null) {
            synchronized (UserProfile.class) {
                if (file == null) {
                    // Without an application context, falls back to a fixed path under
                    // /data/data/.
                    Context context = ApplicationContextProvider.getApplicationContext();
                    File targetDirectory;

                    if (context != null) {
                        targetDirectory = context.getFilesDir();
                    } else {
                        targetDirectory = new File(APPLICATIONS_DIRECTORY + "com.tellalio.android.sleeptime");
                    }

                    File prefsDirectory = new File(targetDirectory, PERSISTENT_PREFERENCES_DIRECTORY);
                    try {
                        prefsDirectory.mkdirs();
                        // The second argument restricts each permission to the owner.
                        prefsDirectory.setWritable(true, true);
                        prefsDirectory.setReadable(true, true);
                        prefsDirectory.setExecutable(true, true);

                        File prefsFile = new File(prefsDirectory, profileName + PERSISTENT_PREFERENCES_FILE_EXTENSION);
                        // The file is returned even if creating it below fails
                        file = prefsFile;
                        if (!prefsFile.exists()) {
                            boolean fileCreated = prefsFile.createNewFile();
                            if (!fileCreated) {
                                Log.e(LOG_TAG, "Could not create persistent preferences file!");
                            }
                            prefsFile.setWritable(true, true);
                            prefsFile.setReadable(true, true);
                            prefsFile.setExecutable(true, true);
                        }
                    } catch (Throwable ex) {
                        // If the exception comes before the path is assigned, null is returned.
                        Log.e(LOG_TAG, "Could not create persistent preferences directory!", ex);
                    }
                }
            }
        }
        return file;
    }

    /**
     * Runs on every logged profile change, including a change to null, and re-checks premium
     * status for the default session.
     */
    private static class UserProfilePremiumStatusChecker implements Observer<UserProfile> {
        @Override
        public void update(LooperAwareObservable<UserProfile> observable, UserProfile data) {
            Log.d(LOG_TAG, "User profile data change detected - triggering premium user check");
            PremiumStatusHandler premiumStatusHandler = new PremiumStatusHandler();
            premiumStatusHandler.checkUserStatus(SessionController.getDefaultSession());
        }
    }
}
