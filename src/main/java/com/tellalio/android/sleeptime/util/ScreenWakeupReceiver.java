/*
 * When its broadcast arrives, launches NightActivity with a true boolean extra that marks the
 * launch as a screen wake-up.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.NightActivity;

public class ScreenWakeupReceiver extends BroadcastReceiver {
	public static final int REQUEST_CODE = 887788;
	public static final String EXTRA_WAKE_UP = "wakeUpScreen";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent i = new Intent(context, NightActivity.class);
		i.putExtra(EXTRA_WAKE_UP, true);
		// A receiver's context is not an activity, so starting an activity from it needs the
		// new-task flag.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
}
