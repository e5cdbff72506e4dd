/*
 * Gets a Google Now auth code on a worker thread and passes it to GoogleNowHooksHttpService with
 * the "add" method. The static helpers set or cancel a daily repeating alarm that sends the
 * "check" intent to that service. When the check fails, that service starts this one. If Google
 * Now reports that a token already exists, this service sends a "revoke" intent, and after a
 * successful revoke the other service starts this one again. Every exception is caught and logged,
 * so a failed attempt waits for the next daily check.
 */
package com.tellalio.android.argus.google_now;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.now.NowAuthService;

import java.io.IOException;

public class GoogleNowGetAuthCodeService extends IntentService {

    private static final String TAG = "GetAuthCodeService";
    /**
     * Fixed request code shared by scheduling and cancelling, so both resolve to the same
     * PendingIntent.
     */
    private static final int GOOGLE_CHECK_PENDING_ID = 24673;

    public static void scheduleGoogleNowCheckIntent(Context context) {
        Intent intent = GoogleNowHooksHttpService.getCheckIntent(context);
        PendingIntent pendingIntent = PendingIntent.getService(context, GOOGLE_CHECK_PENDING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the first check fires about one second from now, then
        // roughly once a day.
        alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 1000, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void unscheduleGoogleNowCheckIntent(Context context) {
        Intent intent = GoogleNowHooksHttpService.getCheckIntent(context);
        // Building the same intent with the same request code finds the PendingIntent created when
        // scheduling, which is what the alarm cancel must match.
        PendingIntent pendingIntent = PendingIntent.getService(context, GOOGLE_CHECK_PENDING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    public GoogleNowGetAuthCodeService() {
        super("GetAuthCodeService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.i(TAG, "onHandleIntent: " + workIntent);
        try {
            String authCode = NowAuthService.getAuthCode(this, "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
            sendAuthCodeToServer(this, authCode);
        } catch (IOException | NowAuthService.TooManyRequestsException | NowAuthService.UnauthorizedException | NowAuthService.DisabledException e) {
            Log.i(TAG, "Error occurred while attempting to send Google authentication code to the server", e);
        } catch (NowAuthService.HaveTokenAlreadyException e) {
            try {
                String accessToken = e.getAccessToken();
                String exceptionMessage = "GetAuthCodeService: Already have existing token. Revoking existing access token.";
                Log.d(TAG, exceptionMessage, new RuntimeException(exceptionMessage));
                revokeAndRetry(this, accessToken);
            } catch (Throwable throwable) {
                Log.e(TAG, "Unexpected exception!", throwable);
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "Unexpected exception!", throwable);
        }
    }

    /**
     * The code is sent as an extra to the hooks service, which forwards it to the backend.
     */
    private void sendAuthCodeToServer(Context context, String authCode) {
        Log.i(TAG, "Send authCode to the server!");
        Intent intent = new Intent(context, GoogleNowHooksHttpService.class);
        intent.putExtra(Constants.METHOD_EXTRA, Constants.METHOD_EXTRA_VALUE_ADD_CREDENTIALS);
        intent.putExtra(Constants.AUTH_CODE_EXTRA, authCode);
        context.startService(intent);
    }

    private void revokeAndRetry(Context context, String accessToken) {
        Log.i(TAG, "Revoke and retry getting authCode!");
        Intent intent = new Intent(context, GoogleNowHooksHttpService.class);
        intent.putExtra(Constants.METHOD_EXTRA, Constants.METHOD_EXTRA_VALUE_REVOKE_CREDENTIALS);
        intent.putExtra(Constants.ACCESS_TOKEN_EXTRA, accessToken);
        context.startService(intent);
    }

}
