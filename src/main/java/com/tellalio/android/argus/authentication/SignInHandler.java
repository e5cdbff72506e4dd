package com.tellalio.android.argus.authentication;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PushRegisterResponse;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.RegisterForPushRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.gcm.GcmRegister;
import com.tellalio.android.argus.google_now.GoogleNowGetAuthCodeService;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

public class SignInHandler
{
	/**
	 * Tag for this class's log lines.
	 */
	public static final String LOG_TAG = SignInHandler.class.getSimpleName();

	/**
	 * Key for the user id stored with crash reports.
	 */
	public static final String ARGUS_USER_ID = "ArgusUserId";

	public static final String ARGUS_USER_EMAIL = "ArgusUserEMail";

	/**
	 * Callback interface that is used for communication when sign in result is received.
	 */
	@SuppressWarnings("UnusedParameters")
	public interface Callback {
		void onSignInSuccess(@NonNull APIRequest<Session> sessionAPIRequest,
							 @NonNull Session session, @NonNull UserProfile userProfile);

		void onSignInFailure(@NonNull APIRequest<Session> sessionAPIRequest,
							 @NonNull APIException apiException);
	}

	/**
	 * Read when each response arrives, so it must be set before the request completes; while it is
	 * null, results are dropped.
	 */
	private Callback mCallback;

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public Callback getCallback() {
		return mCallback;
	}

	/**
	 * Attempt to sign in user. Once user is signed in successfully, signed results will be propagated via {@link #mCallback}.
	 * @param signInRequest sign in request which will be performed inside this method
	 */
	public void performSignIn(@NonNull APIRequest<Session> signInRequest)
	{
		// Returns at once; the session and profile requests run asynchronously and report through
		// mCallback.
		API.getInstance().asyncCallRequest(signInRequest, mSessionOnAPIAsyncResponse);
	}

	/**
	 * Finish sign in. Should be called when propagated {@link #mCallback} gets {@link com.tellalio.android.argus.authentication.SignInHandler.Callback#onSignInSuccess(APIRequest, Session, UserProfile)}
	 * @param activity hosting activity which is used to start the sync service and the main activity
	 * @param session current session which will saved as a default session and used for communication with Argus server
	 * @param userProfile current user profile which will be saved as logged user profile and used in other parts of the app
	 */
	public void finishSignIn(@NonNull FragmentActivity activity, @NonNull Session session, @NonNull UserProfile userProfile) {
		// The new session and profile are stored before the sync service and main activity start,
		// so both see the signed-in user.
		SessionController.setDefaultSession(session);

		UserProfileManager.setLoggedUserProfile(userProfile);

		// Start up the service to sync our data with the server.
		Intent mainIntent = new Intent(activity, UserProfileSyncService.class);
		mainIntent.putExtra("Action", "Reset last uploaded");
		activity.startService(mainIntent);

		final CrashlyticsCore core = Crashlytics.getInstance().core;

		String userId = session.getUserId();
		// The user id and email are attached to crash reports only when present.
		if (userId != null) {
			core.setUserIdentifier(userId);
			core.setString(ARGUS_USER_ID, userId);
		}

		String userEmail = userProfile.getEmail();
		if (userEmail != null) {
			core.setUserEmail(userEmail);
			core.setString(ARGUS_USER_EMAIL, userEmail);
		}

		// Push registration is best effort; any failure is logged and sign-in still reaches the
		// main activity.
		try {
			GcmRegister gcmRegister = GcmRegister.getInstance();
			if (gcmRegister != null && gcmRegister.getGcmToken() != null) {
				// The server token is the GCM token with a prefix, e.g. "abc" becomes
				// "android_abc".
				final String PUSH_SERVER_USER_TOKEN = "android_" + gcmRegister.getGcmToken();
				registerPushNotifications(PUSH_SERVER_USER_TOKEN);
			} else {
				Log.w(LOG_TAG, "Could not register for gcm! No GCM token yet!");
			}
		} catch (Throwable throwable) {
			Log.w(LOG_TAG, "Could not register for gcm!", throwable);
		}
		GoogleNowGetAuthCodeService.scheduleGoogleNowCheckIntent(activity.getApplicationContext());

		Intent mainActivityIntent = new Intent(activity, MainActivity.class);
		// NEW_TASK with CLEAR_TASK makes the main activity the root of a fresh task, so Back does
		// not return to sign-in.
		mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(mainActivityIntent);
	}

	/**
	 * OnAPIAsyncResponse instance which will get notified on sign in response.
	 * After sign in request, profile data request is performed. After successful sign in data request user data is propagated to {@link #mCallback}
	 */
	private API.OnAPIAsyncResponse<Session> mSessionOnAPIAsyncResponse = new API.OnAPIAsyncResponse<Session>() {
		@Override
		public void onAPIRequestSuccess(final APIRequest<Session> sessionRequest,
										@NonNull final Session session) {
			UserProfileRequest userProfileRequest = new UserProfileRequest(session);
			API.getInstance().asyncCallRequest(userProfileRequest, new API.OnAPIAsyncResponse<UserProfile>() {
				@Override
				public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile userProfile) {
					if (mCallback != null) {
						mCallback.onSignInSuccess(sessionRequest, session, userProfile);
					}
				}

				@Override
				public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException apiException) {
					if (mCallback != null) {
						// A profile failure is reported against the original session request, not
						// the profile request.
						mCallback.onSignInFailure(sessionRequest, apiException);
					}
				}
			});
		}

		@Override
		public void onAPIRequestFailure(APIRequest<Session> apiRequest, APIException apiException) {
			if (mCallback != null) {
				mCallback.onSignInFailure(apiRequest, apiException);
			}
		}
	};

	private void registerPushNotifications(String pushServerToken) {
		final API.OnAPIAsyncResponse<PushRegisterResponse> responseListener =
				new API.OnAPIAsyncResponse<PushRegisterResponse>() {
					@Override
					public void onAPIRequestSuccess(
							APIRequest<PushRegisterResponse> request, PushRegisterResponse data) {
						Log.d(LOG_TAG, "RegisterForPushRequest success!");
					}

					@Override
					public void onAPIRequestFailure(
							APIRequest<PushRegisterResponse> request, APIException exception) {
						Log.e(LOG_TAG, "Error occurred while attempting to register for push notifications", exception);
					}
				};
		// The result is only logged; nothing waits on it.
		API.getInstance().asyncCallRequest(new RegisterForPushRequest(pushServerToken), responseListener);
	}
}
