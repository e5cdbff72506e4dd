package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

/**
 * Utils class for Google Plus used for easy accessing parts of Google Plus api.
 */
public class GooglePlusUtils {
    private static GooglePlusUtils instance;
    /**
     * Private named based on class name. Used for instance of SharedPreferences.
     */
    private static final String GOOGLE_PLUS_UTILS_SHARED_PREFERENCES_NAME = GooglePlusUtils.class.getSimpleName();
    // Prefix for OAuth token request.
    private static final String OAUTH2_PREFIX = "oauth2:";
    // Scope for the OAuth token request.
    private static final String EMAIL_SCOPE = "email";
    // Used to open saved token in SharedPreferences.
    private static final String TOKEN_KEY = "TOKEN_KEY";
    // Scope that needs to be used when downloading Google +token.
    public static final String TOKEN_DOWNLOAD_SCOPE = OAUTH2_PREFIX + Plus.SCOPE_PLUS_LOGIN + " " + EMAIL_SCOPE;

    // Object that provides access to entire Google+ API.
    private GoogleApiClient mGoogleApiClient;

    // Object that provides access to SharedPreferences.
    private SharedPreferences mSharedPreferences = ApplicationContextProvider.getApplicationContext().getSharedPreferences(GOOGLE_PLUS_UTILS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

    /**
     * Used to get instance of this class.
     *
     * @return instance of GooglePlusUtils.
     */
    public static GooglePlusUtils getInstance() {
        if(instance == null) {
            // The constructor reads SharedPreferences through ApplicationContextProvider, so the
            // application context must be available before the first call.
            instance = new GooglePlusUtils();
        }
        return instance;
    }

    /**
     * Used to build instance of GoogleApiClient class.
     *
     * @param context Application context used to build GoogleApiClient class instance.
     * @param connectionCallbacks Callback object used for refreshing GoogleApiClient.
     * @param onConnectionFailedListener Listener used for handling connection fails.
     */
    public void buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // The same two scopes as TOKEN_DOWNLOAD_SCOPE are requested here. Change them together so
        // the client and the token request agree.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(new Scope(EMAIL_SCOPE));
        // Replaces any earlier client. The new client is built but not connected.
        mGoogleApiClient = builder.build();
    }

    /**
     * Used for getting built GoogleApiClient instance.
     *
     * @return GoogleApiClient instance that is built.
     */
    public GoogleApiClient getGoogleApiClient() {
        // Returns null until buildGoogleApiClient has been called.
        return mGoogleApiClient;
    }

    /**
     * Used for getting last saved token in SharedPreferences.
     *
     * @return String containing last saved token.
     */
    public String getToken() {
        // The fallback is the key name itself. With no token saved this returns "TOKEN_KEY", not
        // null, so a null check cannot detect a missing token.
        return mSharedPreferences.getString(TOKEN_KEY, TOKEN_KEY);
    }

    /**
     * Used to save new token in SharedPreferences.
     *
     * @param token Newly downloaded token.
     */
    public void setToken(String token) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        mSharedPreferences.edit().putString(TOKEN_KEY, token).apply();
    }
}
