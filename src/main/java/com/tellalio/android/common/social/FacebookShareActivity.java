/*
 * A window-less activity that posts one Facebook feed entry. It reads message, link and name from
 * its intent extras and passes them to FacebookShare.share with itself as the callback. It
 * finishes on post success, cancel or error. The login callbacks only log, because share continues
 * on its own into the post after a login. Activity results go to the Facebook SDK so that a login
 * started here can complete.
 */
package com.tellalio.android.common.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellalio.android.common.Log;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

public class FacebookShareActivity extends Activity implements FacebookShare.FacebookShareCallback
{
	public static final String EXTRA_MESSAGE = "fb_extra_message";
	public static final String EXTRA_NAME = "fb_extra_name";
	public static final String EXTRA_LINK = "fb_extra_link";
	
	private FacebookShare share;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// All three extras are expected; ShareList.startShare puts each of them.
		Bundle b = getIntent().getExtras();
		String message = b.getString(EXTRA_MESSAGE);
		String link = b.getString(EXTRA_LINK);
		String name = b.getString(EXTRA_NAME);
		
		// FacebookShare keeps this activity for its preferences and for showing the login and feed
		// dialogs.
		share = new FacebookShare(this);
		share.share(message, link, name, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the SDK finish a login flow it launched from this activity; without this, the login
		// result is not delivered to FacebookShare.
		share.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onError()
	{
		Log.e("onError()");
		this.finish();
	}
	
	@Override
	public void onCancel()
	{
		Log.e("onCancel()");
		this.finish();
	}
	
	@Override
	public void onSuccess()
	{
		Log.e("onSuccess()");
		this.finish();
	}
	
	@Override
	public void onLoginSuccess(String accessToken, long accessTokenExpires, String email)
	{
		Log.e("onLoginSuccess()");
	}
	
	@Override
	public void onLoginFacebookError(FacebookError e)
	{
		Log.e("onLoginFacebookError()");
	}
	
	@Override
	public void onLoginDialogError(DialogError e)
	{
		Log.e("onLoginDialogError()");
	}
	
	@Override
	public void onLoginCancel()
	{
		Log.e("onLoginCancel()");
	}
}
