/*
 * On a screen-off broadcast, takes a partial wake lock through WakeLocker, which keeps the CPU
 * awake with the screen off, but only while AccelerometerService reports that it is running.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.accelerometer.AccelerometerService;
import com.tellalio.android.sleeptime.alarm.WakeLocker;

public class ScreenStateOffReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ScreenStateOffReceiver", "Received OFF");
		// check if service is running, if so set the wake lock
	    if (AccelerometerService.isRunning())
	    	WakeLocker.get(context).acquirePartial();
	}
}
