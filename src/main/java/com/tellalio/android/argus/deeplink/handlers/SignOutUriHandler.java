/*
 * Signs the user out when it gets an app-scheme "signout" deep link. If a session exists, the
 * link's "userid" must match it; with no session it signs out anyway. signOut resets one-time
 * messages, disconnects Google+ and Facebook, clears the app session and the logged-in profile,
 * and tells the profile and check-in sync services to reset. It then opens MainActivity in a fresh
 * task with AuthenticationActivity on top, and only then sends the server logout for the session
 * it saved. Google+ token invalidation runs on a background task, which clears the stored token
 * only if it succeeds.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.LogoutRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.GooglePlusUtils;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.google_now.GoogleNowGetAuthCodeService;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.settings.OneTimeMessagesPreferencesHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

public class SignOutUriHandler implements UriHandler {
  private static final String LOG_TAG = "SignOutUriHandler";

  private static final String EMAIL_SCOPE = "email";

  public SignOutUriHandler() {}

  /**
   * The steps run in order: local state is cleared and the screens are started before the server
   * logout is sent.
   */
  private static void signOut(@NonNull Context context, @Nullable Bundle options) {
    // Delete some SharedPreferences which should not need to be kept
    OneTimeMessagesPreferencesHelper oneTimeMessagesPreferencesHelper
        = new OneTimeMessagesPreferencesHelper(context);
    oneTimeMessagesPreferencesHelper.reset();

    // Clear the Google+ session and sign out, then asynchronously
    // invalidate the access token.
    GoogleApiClient mGoogleApiClient =
        GooglePlusUtils.getInstance().getGoogleApiClient();
    // The Google+ cleanup is skipped when the client is missing or not connected, so the token is
    // left as it is in that case.
    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
      Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
      mGoogleApiClient.disconnect();
      new InvalidateGooglePlusTokenTask(context,
          GooglePlusUtils.getInstance().getToken()).execute();
    }

    // The session is read before it is cleared on the next line, because the LogoutRequest below
    // still needs it after the default session is null.
    Session argusSession = SessionController.getDefaultSession();
    SessionController.setDefaultSession(null);
    UserProfileManager.setLoggedUserProfile(null);
    Intent serviceIntent = new Intent(context, UserProfileSyncService.class);
    serviceIntent.putExtra("Action", "Reset last uploaded");
    context.startService(serviceIntent);

    GoogleNowGetAuthCodeService.unscheduleGoogleNowCheckIntent(context);

    // Log out from facebook
    com.facebook.Session session = com.facebook.Session.getActiveSession();
    if (session != null && !session.isClosed()) {
      session.closeAndClearTokenInformation();
    }

    // Clear sync adapter data when we log out!
    Intent intent = new Intent(context, CheckInsSyncService.class);
    intent.putExtra("ACTION TYPE", "CLEAR SYNC DATA");
    context.startService(intent);

    // Start the main activity.
    Intent intentMain = new Intent(context, MainActivity.class);
    // CLEAR_TASK works only with NEW_TASK. Together they drop the existing task, so MainActivity
    // becomes the root of a new task and the back stack from before sign-out is gone.
    intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_CLEAR_TASK |
        Intent.FLAG_ACTIVITY_NO_ANIMATION |
        Intent.FLAG_ACTIVITY_NEW_TASK);
    ContextUtils.startActivity(context, intentMain, options);

    // Force AuthenticationActivity to be displayed on top of MainActivity!
    Intent promoIntent = new Intent(context, AuthenticationActivity.class);
    promoIntent.putExtra("AuthenticationActivity:AllowSkip", true);
    promoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ContextUtils.startActivity(context, promoIntent, options);

    // With no earlier session, no server call is made. A failed logout is only logged, because
    // local sign-out has already finished.
    if (argusSession != null) {
      API.getInstance().asyncCallRequest(new LogoutRequest(argusSession),
          new API.OnAPIAsyncResponse<Boolean>() {

            @Override
            public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {

            }

            @Override
            public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
              Log.w(LOG_TAG, "Could not log out user!", exception);
            }
          });
    }

    // Runs last, after both activities and the logout request have been started.
    ContextUtils.finishIfActivity(context);
  }

  @Override
  public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
    boolean rv = false;
    // Any other scheme or authority returns false with no side effects.
    if (DeepLinkUtils.isAppScheme(uri) && "signout".equalsIgnoreCase(uri.getAuthority())) {
      Session session = SessionController.getDefaultSession();
      if (session != null) {
        final String userIdString = uri.getQueryParameter("userid");
        // The match is exact and case-sensitive. For example, "signout?userid=42" signs out a
        // session whose user id is "42", while a missing or different id logs a warning and
        // returns false.
        if (userIdString != null && userIdString.equals(session.getUserId())) {
          signOut(context, options);
          rv = true;
        } else {
          Log.w(LOG_TAG, "Sign out uri needs to contain \"userid\" query " +
              "parameter equal to user id of currently signed in user!");
        }
      } else {
        // With no app session, sign-out still runs, clearing the Google+ and Facebook sessions and
        // showing the authentication screen.
        signOut(context, options);
        rv = true;
      }
    }

    return rv;
  }

  /**
   * Calls GoogleAuthUtil.invalidateToken off the main thread and reports success as a Boolean.
   */
  private static class InvalidateGooglePlusTokenTask
      extends AsyncTask<Void, Void, Boolean> {
    private Context mContext;
    private String mToken;

    public InvalidateGooglePlusTokenTask(Context context, String token) {
      // Keeps the application context so that a running task does not hold on to an activity.
      mContext = context.getApplicationContext();
      mToken = token;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean success = false;

      try {
        GoogleAuthUtil.invalidateToken(mContext, mToken);
        success = true;
      } catch (Exception ex) {
        Log.w(LOG_TAG, "Error occurred while trying to invalidate a Google+ " +
            "token", ex);
      }

      return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);

      // Only after success is the stored token replaced with an empty string; after a failure it
      // is kept.
      if (result) {
        GooglePlusUtils.getInstance().setToken("");
        Log.d(LOG_TAG, "Google token invalidated");
      }
    }
  }
}
