package com.tellalio.android.argus.tracking.steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the step counter again after the device has booted, telling it so.
 */
public class StepCounterBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            StepCounterService.startStepCounter(context, true);
        }
    }
}
