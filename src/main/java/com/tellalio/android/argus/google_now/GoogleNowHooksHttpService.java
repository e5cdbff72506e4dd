/*
 * Does the network work for the Google Now integration on an IntentService worker thread, one
 * intent at a time, choosing the step from the method extra. "add" wraps the auth code in
 * GoogleNowAuthData and sends it to the backend API. "check" asks the backend whether its
 * credentials work and starts GoogleNowGetAuthCodeService if the call throws. "revoke" posts the
 * access token to Google's revoke endpoint and, on HTTP 200, starts that service again. Any other
 * method value is logged as an error.
 */
package com.tellalio.android.argus.google_now;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.GoogleNowAuthData;
import com.tellalio.android.argus.api.request.GoogleNowAddCredentialsRequest;
import com.tellalio.android.argus.api.request.GoogleNowCheckCredentialsRequest;

import java.net.HttpURLConnection;
import java.net.URL;

public class GoogleNowHooksHttpService extends IntentService {

    private static final String TAG = "GoogleNowHooksService";

    /**
     * Builds the "check" intent used by the daily alarm in GoogleNowGetAuthCodeService.
     */
    public static final Intent getCheckIntent(Context context) {
        Intent intent = new Intent(context, GoogleNowHooksHttpService.class);
        intent.putExtra(Constants.METHOD_EXTRA, Constants.METHOD_EXTRA_VALUE_CHECK_CREDENTIALS);
        return intent;
    }

    public GoogleNowHooksHttpService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The system can deliver a null intent when it restarts the service; there is nothing to
        // do then.
        if(workIntent == null) {
            return;
        }
        String methodName = workIntent.getStringExtra(Constants.METHOD_EXTRA);
        Log.i(TAG, "onHandleIntent with methodName: " + methodName);
        // Calling equalsIgnoreCase on the constant means a missing method extra yields null and
        // falls through to the invalid-intent branch without an exception.
        if(Constants.METHOD_EXTRA_VALUE_ADD_CREDENTIALS.equalsIgnoreCase(methodName)) {
            try {
                String accessCode = workIntent.getStringExtra(Constants.AUTH_CODE_EXTRA);
                GoogleNowAuthData authData = new GoogleNowAuthData(accessCode);
                GoogleNowAddCredentialsRequest googleNowAddCredentialsRequest = new GoogleNowAddCredentialsRequest(authData);
                API.getInstance().callRequest(googleNowAddCredentialsRequest);
            } catch (Throwable throwable) {
                Log.e(TAG, "Unexpected exception!", throwable);
            }
        } else if(Constants.METHOD_EXTRA_VALUE_CHECK_CREDENTIALS.equalsIgnoreCase(methodName)) {
            try {
                GoogleNowCheckCredentialsRequest googleNowCheckCredentialsRequest = new GoogleNowCheckCredentialsRequest();
                API.getInstance().callRequest(googleNowCheckCredentialsRequest);
            } catch (Throwable apiException) {
                Log.i(TAG, "Server does not have valid auth token, requesting new one!", apiException);
                startGoogleNowAuthService(getApplicationContext());
            }
        } else if(Constants.METHOD_EXTRA_VALUE_REVOKE_CREDENTIALS.equalsIgnoreCase(methodName)) {
            String accessToken = workIntent.getStringExtra(Constants.ACCESS_TOKEN_EXTRA);
            HttpURLConnection urlConnection = null;
            try {
                // The access token is sent as the token query parameter of the revoke endpoint.
                URL url = new URL(Constants.GOOGLE_REVOKE_CREDENTIALS_URL + "?token=" + accessToken);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();
                int code = urlConnection.getResponseCode();
                String message = urlConnection.getResponseMessage();
                // Only 200 counts as revoked and starts the auth code request again; any other
                // code is logged with the server's message.
                if(code == 200) {
                    startGoogleNowAuthService(getApplicationContext());
                } else {
                    String exceptionMessage = "GoogleNowHooksService Could not revoke google oauth token! Code: " + code + ", Message: " + message;
                    Log.e(TAG, exceptionMessage, new RuntimeException(exceptionMessage));
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Unexpected exception!", throwable);
            } finally {
                // Disconnecting in finally releases the connection on success, on an error status
                // and on exceptions thrown after it was opened.
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        } else {
            String message = "Service started with invalid intent!";
            Log.e(TAG, message, new RuntimeException(message));
        }
    }

    /**
     * The intent carries no extras, because GoogleNowGetAuthCodeService does not read any.
     */
    private void startGoogleNowAuthService(Context context) {
        Log.i(TAG, "Starting GoogleNowGetAuthCodeService!");
        Intent getAuthCodeIntent = new Intent(context, GoogleNowGetAuthCodeService.class);
        context.startService(getAuthCodeIntent);
    }
}
