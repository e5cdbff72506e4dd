/*
 * On its broadcast, calls WakeLocker's full release, the counterpart of WakeLockAcquireReceiver,
 * not the partial release done on screen-on.
 */
package com.tellalio.android.sleeptime.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.alarm.WakeLocker;

public class WakeLockReleaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.get(context).release();
        }
}
