/*
 * On a screen-on broadcast, releases the partial wake lock through WakeLocker, whether or not
 * AccelerometerService is running.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.alarm.WakeLocker;

public class ScreenStateOnReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ScreenStateOnReceiver", "Received ON");
		WakeLocker.get(context).releasePartial();
	}
}
