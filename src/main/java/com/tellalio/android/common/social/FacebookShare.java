package com.tellalio.android.common.social;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

/**
 * Wraps the Facebook SDK login and feed dialog. The token and its expiry are kept in private
 * SharedPreferences, so a login survives restarts.
 */
public class FacebookShare
{
	private static final String LOG_TAG = "FacebookShare";

	private static final String PREF_KEY = "FacebookShare";
	// Varaible name in PREF_Key for access_token
	private static final String ACCESS_TOKEN = "fb_access_token";

	// Variable name in PREF_KEY for token exoires.
	private static final String ACCESS_EXPIRES = "fb_access_expires";

	private static final String APP_TOKEN = "YOUR_FACEBOOK_APP_ID";

	private static final String[] BASIC_PERM;
	static
	{
		BASIC_PERM = new String[] { "email", "offline_access", "publish_stream" };
	}

	private Activity act;
	private Facebook facebook;
	private SharedPreferences preferences;

	public FacebookShare(Activity act)
	{
		super();
		this.act = act;
		this.preferences = act.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);

		facebook = new Facebook(APP_TOKEN);
	}

	public Facebook getFacebook()
	{
		return facebook;
	}
	
	/**
	 * With no valid stored token, this runs the SDK login dialog. Otherwise it loads the stored
	 * token into the SDK and makes a blocking "me" request, which is only logged. It reports
	 * onLoginSuccess even if that request throws.
	 */
	public void authorize(final FacebookShareCallback callback, Activity act)
	{
		if (this.getToken() == null)
		{
			facebook.authorize(act, BASIC_PERM, new Facebook.DialogListener()
			{
				@Override
				public void onFacebookError(FacebookError e)
				{
					if (callback != null)
						callback.onLoginFacebookError(e);
				}

				@Override
				public void onError(DialogError e)
				{
					if (callback != null)
						callback.onLoginDialogError(e);
				}

				@Override
				public void onComplete(Bundle values)
				{
					// The token is saved before the callback runs, because getToken() and
					// getEmail() read it back from preferences.
					FacebookShare.this.setToken(facebook.getAccessToken(), facebook.getAccessExpires());						
					// getEmail() makes a blocking request, which the UI thread may not make; the
					// callback is still called on the UI thread.
					if (callback != null)
						new Thread(new Runnable()
						{
							public void run()
							{
								final String email = getEmail();
								act.runOnUiThread(new Runnable()
								{
									public void run()
									{
										callback.onLoginSuccess(getToken(), getTokenExpires(), email);
									}
								});
							}
						}).start();
				}

				@Override
				public void onCancel()
				{
					Log.e(LOG_TAG, "onCancel()");
					if (callback != null)
						callback.onLoginCancel();
				}
			});
		}
		else
		{
			try
			{
				facebook.setAccessToken(getToken());
				facebook.setAccessExpires(getTokenExpires());

				JSONObject jobj = new JSONObject(facebook.request("me"));
	            Log.i("Facebook response", jobj.toString());
	            Log.i("User's email address", jobj.getString("email"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (callback != null)
				callback.onLoginSuccess(getToken(), getTokenExpires(), getEmail());
		}
	}
	public void authorize(Activity act)
	{
		this.authorize(null, act);
	}

	/**
	 * Logs in first when no valid token is stored, then posts. Only login errors, a login
	 * cancel and the final post outcome reach the caller's callback.
	 */
	public void share(final String message, final String link, final String name, final FacebookShareCallback callback)
	{
		if (this.getToken() == null)
		{
			this.authorize(new FacebookShareCallback()
			{
				@Override
				public void onSuccess()
				{
					
				}
				
				@Override
				public void onLoginSuccess(String accessToken, long accessTokenExpires, String email)
				{
					FacebookShare.this.post(message, link, name, callback);
				}
				
				@Override
				public void onLoginFacebookError(FacebookError e)
				{
					if (callback != null)
						callback.onLoginFacebookError(e);
				}
	
				@Override
				public void onLoginDialogError(DialogError e)
				{
					if (callback != null)
						callback.onLoginDialogError(e);
				}
	
				@Override
				public void onLoginCancel()
				{
					if (callback != null)
						callback.onLoginCancel();
				}

				@Override
				public void onError()
				{
					
				}

				@Override
				public void onCancel()
				{
					
				}
			}, act);
		}
		else
		{
			this.post(message, link, name, callback);
		}
	}
	
	/**
	 * The message is sent as both message and description. Any dialog error clears the stored
	 * token, so the next share forces a fresh login.
	 */
	private void post(String message, String url, String name, final FacebookShareCallback callback)
	{
		facebook.setAccessToken(this.getToken());
		facebook.setAccessExpires(this.getTokenExpires());

		Bundle bundle = new Bundle();

		bundle.putString("message", message);
		bundle.putString("name", name);
		bundle.putString("link", url);
		bundle.putString("description", message);
		facebook.dialog(act, "feed", bundle, new Facebook.DialogListener()
		{
			@Override
			public void onFacebookError(FacebookError e)
			{
				FacebookShare.this.clearToken();
				e.printStackTrace();
				if (callback != null)
					callback.onError();
			}

			@Override
			public void onError(DialogError e)
			{
				FacebookShare.this.clearToken();
				if (callback != null)
					callback.onError();
			}

			@Override
			public void onComplete(Bundle values)
			{
				if (callback != null)
					callback.onSuccess();
			}

			@Override
			public void onCancel()
			{
				if (callback != null)
					callback.onCancel();
			}
		});
	}

	public static interface FacebookShareCallback
	{
		public void onSuccess();

		public void onCancel();

		public void onError();

		// LOGIN RELATED ONLY ///////////////////////////
		public void onLoginSuccess(String accessToken, long accessTokenExpires, String email);

		public void onLoginCancel();

		public void onLoginFacebookError(FacebookError e);

		public void onLoginDialogError(DialogError e);

		// END OF LOGIN RELATED STUFF ///////////////////
	}

	/**
	 * Removes access_token and access-expires from {@link SharedPreferences}
	 */
	public synchronized void clearToken()
	{
		// This clears the whole PREF_KEY preferences file, not just the two token keys.
		preferences.edit().clear().commit();
	}

	/**
	 * Sets access_token and access_expires to shared preferences
	 * 
	 * @param accessToken
	 *        facebook token
	 * @param tokenExpires
	 *        time token expires in miliseconds
	 * @return whether or not saving data happened
	 */
	public synchronized boolean setToken(String accessToken, long tokenExpires)
	{
		// A null or empty token is not saved, and the previous values stay.
		if (accessToken != null && accessToken.length() != 0)
		{
			preferences.edit().putString(ACCESS_TOKEN, accessToken).putLong(ACCESS_EXPIRES, tokenExpires).commit();
			return true;
		}

		return false;
	}

	/**
	 * Reads user's email from facebook
	 * 
	 * @return user's email from facebook
	 */
	public synchronized String getEmail()
	{
			// Reloads the stored token before requesting. Returns null on any network or JSON
			// failure.
			facebook.setAccessExpires(this.getTokenExpires());
			facebook.setAccessToken(this.getToken());

			String response = null;
			try
			{
				JSONObject json = new JSONObject(facebook.request("me"));
				response = json.getString("email");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		return response;
	}

	/**
	 * Returns saved access_token from {@link SharedPreferences}from previous session.
	 * 
	 * @return the saved access_token, or null if it is missing or expired
	 */
	public synchronized String getToken()
	{
		// GET token expire
		long tokenExpires = getTokenExpires();
		// TOKEN REQUEST
		String accessToken;
		// An expiry of 0 means the token never expires. A missing expiry comes back as -1 and is
		// treated as expired, so this returns null.
		if (tokenExpires > System.currentTimeMillis() || tokenExpires == 0)
		{
			Log.i(LOG_TAG, "Token valid");

			accessToken = preferences.getString(ACCESS_TOKEN, null);

			if (accessToken != null)
				Log.i(LOG_TAG, "access_token present");
			else
			{
				Log.i(LOG_TAG, "access_token is NULL");
				accessToken = null;
			}
		}
		else
		{
			Log.i(LOG_TAG, "Token expired");
			accessToken = null;
		}
		return accessToken;
	}

	/**
	 * Returns the stored time if it is positive, 0 for never, and -1 for a missing or negative
	 * value.
	 */
	private synchronized long getTokenExpires()
	{
		long token_expires = preferences.getLong(ACCESS_EXPIRES, -1);

		if (token_expires > 0)
		{
			Log.i(LOG_TAG, "token_expires " + token_expires);
		}
		else if (token_expires == 0)
		// 0 means toke wont expire
		{
			Log.i(LOG_TAG, "Token never expires");
			token_expires = 0;
		}
		else
		{
			Log.i(LOG_TAG, "token_expires not present or invalid");
			token_expires = -1;
		}
		return token_expires;
	}

	/**
	 * Puts all this crap in JSONObject for easy access
	 * 
	 * @return JSONObject with the user's email and token
	 */
	public synchronized JSONObject getTellalioLogin()
	{
		// org.json drops a key whose value is null, so a missing email or token leaves that key
		// absent.
		JSONObject tellalioLogin = new JSONObject();
		try
		{
			tellalioLogin.put("email", getEmail());
			tellalioLogin.put("token", getToken());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return tellalioLogin;
	}
}
