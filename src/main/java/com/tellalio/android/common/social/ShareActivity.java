/*
 * Builds per-service share messages from a JSON string in the EXTRA_MESSAGE_GENERAL extra and
 * shows a ShareList as the screen's only content. Top-level text and link act as defaults for the
 * Facebook entry. That entry is re-encoded as JSON with description, link and name, which is the
 * shape ShareList.startShare parses. Only the services that were found get a message, and
 * ShareList falls back to its own defaults for the others. When the list hands back a ready send
 * intent, the activity starts it and closes.
 */
package com.tellalio.android.common.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellalio.android.common.Log;

import org.json.JSONObject;

public class ShareActivity extends Activity
{
	public static final String EXTRA_MESSAGE_GENERAL = "message_general";
	public static final String EXTRA_MESSAGE_TWITTER = "message_twitter";
	public static final String EXTRA_MESSAGE_FACEBOOK = "message_facebook";
	
	private String message_general;
	private String message_twitter;
	private String message_facebook;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ShareList shareList = new ShareList(this);
		shareList.setCacheColorHint(0);

		try
		{
			// If the JSON fails to parse partway, the fields set before the failure are kept and
			// the rest stay null.
			JSONObject messages = new JSONObject(getIntent().getStringExtra(EXTRA_MESSAGE_GENERAL));

			String base_text = "";
			String base_link = "";

			if (messages.has("text"))
			{
				String msg = messages.getString("text");
				base_text = msg;
				message_general = msg;
			}
			if (messages.has("link"))
			{
				String msg = messages.getString("link");
				base_link = msg;
			}
			
			if (messages.has("facebook"))
			{
				String facebook_text = base_text;
				// The Facebook name also defaults to the general text, e.g.
				// {"text":"Hi","link":"L","facebook":{"name":"N"}} gives description Hi, link L
				// and name N.
				String facebook_name = base_text;
				String facebook_link = base_link;
				if (messages.getJSONObject("facebook").has("text"))
					facebook_text = messages.getJSONObject("facebook").getString("text");
				if (messages.getJSONObject("facebook").has("name"))
					facebook_name = messages.getJSONObject("facebook").getString("name");
				if (messages.getJSONObject("facebook").has("link"))
					facebook_link = messages.getJSONObject("facebook").getString("link");
				// These keys match the getString calls in ShareList.startShare.
				JSONObject facebook = new JSONObject();
				facebook.put("description", facebook_text);
				facebook.put("link", facebook_link);
				facebook.put("name", facebook_name);
				message_facebook = facebook.toString();
			}
			
			if (messages.has("twitter"))
			{
				String msg = messages.getString("twitter");
				message_twitter = msg;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Only services that were found are registered, so ShareList uses its defaults for the
		// others.
		if (message_facebook != null)
		{
			shareList.setMessage(ShareList.SERVICE_FACEBOOK, message_facebook);
		}
		if (message_twitter != null)
		{
			shareList.setMessage(ShareList.SERVICE_TWITTER, message_twitter);
		}
		if (message_general != null)
		{
			shareList.setMessage(ShareList.SERVICE_GENERAL, message_general);
		}
		
		ShareList.OnShareListener shareListener = new ShareList.OnShareListener()
		{
			@Override
			public void onItemShare(Intent i, String packageName, String className)
			{
				Log.e("onItemShare");
				// Facebook items never reach this listener, because ShareList starts
				// FacebookShareActivity itself for them.
				startActivity(i);
				finish();
			}
		};
		
		shareList.setOnShareListener(shareListener);

		setContentView(shareList);
	}
}
