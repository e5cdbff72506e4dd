/*
 * On its broadcast, calls WakeLocker's acquire, and WakeLockReleaseReceiver is the matching
 * receiver that calls release.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.alarm.WakeLocker;

public class WakeLockAcquireReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    WakeLocker.get(context).acquire();
	}
}
