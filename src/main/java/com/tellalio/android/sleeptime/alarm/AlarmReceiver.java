/*
 * Handles the alarm broadcast. While SleepAlarmManager reports a recording, it rings through that
 * manager; otherwise it sends SleepTimeService a force action. In both cases it then brings
 * NightActivity to the front.
 */
package com.tellalio.android.sleeptime.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.service.SleepTimeService;

public class AlarmReceiver extends BroadcastReceiver {

    public static final int REQUEST_CODE = 54325430;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (SleepAlarmManager.isRecording()) {
            // A night of the older clock (fragments.FragmentClock) has no service session: it rings
            // through SleepAlarmManager.
            SleepAlarmManager.get(context).ring(context.getApplicationContext());
        } else {
            // startService starts the service if it is not already running, so the force action is
            // delivered either way.
            Intent force = new Intent(context, SleepTimeService.class);
            force.putExtra("ActionType", "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_FORCE");
            context.startService(force);
        }

        Intent sleepTime = new Intent(context, NightActivity.class);

        // NEW_TASK is needed because a receiver's context has no activity task. SINGLE_TOP with
        // CLEAR_TOP reuses a NightActivity that is already open instead of stacking a new one on
        // top.
        sleepTime.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(sleepTime);
    }
}
