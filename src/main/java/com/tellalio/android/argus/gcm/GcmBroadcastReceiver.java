package com.tellalio.android.argus.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives push messages and hands them, under a wake lock, to {@link GcmNotificationIntentService}.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmNotificationIntentService.class)));
        if (isOrderedBroadcast()) {
            setResultCode(android.app.Activity.RESULT_OK);
        }
    }
}
