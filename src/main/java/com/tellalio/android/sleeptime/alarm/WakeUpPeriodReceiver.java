package com.tellalio.android.sleeptime.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.util.Log;

/**
 * Signals the wake up period start.
 */
public class WakeUpPeriodReceiver extends BroadcastReceiver
{
	/**
	 * Used for identifying the pending intent which should be cancelled
	 */
	public final static int REQUEST_CODE = 5644923;
    
	/**
	 * Boolean extra telling that the wake up period has started
	 */
	public final static String EXTRA_START_PERIOD = "startWakeUpPerod";
	
	/**
	 * Opens NightActivity flagged as the start of the wake-up period. A receiver has no activity
	 * task, so FLAG_ACTIVITY_NEW_TASK is needed; as in AlarmReceiver, a night screen already open
	 * is reused rather than a second stacked on it.
	 */
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		Log.i("WakeUpPeriodReceiver", "Wake up period started");
		
		Intent i = new Intent(context, NightActivity.class);
		i.putExtra(EXTRA_START_PERIOD, true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
