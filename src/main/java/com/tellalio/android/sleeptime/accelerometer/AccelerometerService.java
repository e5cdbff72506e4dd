/*
 * Foreground service that owns an Accelerometer and feeds it the AccelerometerListener given
 * through setListener; bound clients reach the instance through AccelerometerBinder. onCreate
 * posts the ongoing notification, takes a screen-on wake lock if the preference asks for it, and
 * registers a battery listener that stops sensing on low battery and resumes it when charging.
 * setListener must come before start, because start hands accelerometerListener to the
 * Accelerometer. The running flag is static, so isRunning() answers for the class rather than for
 * one instance. onDestroy undoes what onCreate set up and then calls stop.
 */
package com.tellalio.android.sleeptime.accelerometer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.alarm.WakeLocker;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;
import com.tellalio.android.sleeptime.util.Log;

public class AccelerometerService extends Service {

	private static final String LOG_TAG = "AccelerometerService";

	/**
	 * Static, so the state survives across service instances and is read through the static
	 * isRunning().
	 */
	private static boolean isRunning = false;

	NotificationManager notificationManager;

	Accelerometer accelerometer;
	AccelerometerListener accelerometerListener;

	private PowerManager.WakeLock wakeLock;
	private TellalioBatteryManager.OnBatteryLevelChanged batteryListener;

	public class AccelerometerBinder extends Binder {
		public AccelerometerService getService() {
			return AccelerometerService.this;
		}
	}

	private final IBinder accelerometerBinder = new AccelerometerBinder();

	@Override
	public void onCreate() {

		super.onCreate();

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification();

		accelerometer = new Accelerometer(getApplicationContext());

		if (!PrefManager.isInitialized()) {
			PrefManager.init(getApplicationContext());
		}
		if (PrefManager.getBoolean("pref_alarm_keep_screen_on", false)) {
			// FULL_WAKE_LOCK keeps the screen lit, ACQUIRE_CAUSES_WAKEUP turns it on when the lock
			// is taken, and ON_AFTER_RELEASE keeps it on briefly after release.
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					"SleepTimeOverride");
			wakeLock.acquire();
			Log.d(LOG_TAG, "Overriding the wake lock - PREF_KEEP_SCREEN_ON");
		}

		TellalioBatteryManager.get(getApplicationContext()).addListener(batteryListener = new TellalioBatteryManager.OnBatteryLevelChanged() {

			@Override
			public void OnChange(float levelFloat, int levelInt, String levelString, boolean isLow, boolean isCharging) {
				
				// Battery changes toggle sensing only between start and stop, and only once a
				// listener and an accelerometer exist.
				if(accelerometerListener != null && accelerometer != null && isRunning){
					// Low and not charging stops the sensor. Charging or no longer low restarts
					// it. If the sensor is already in the wanted state, nothing happens.
					if (accelerometer.isRunning() && isLow && !isCharging) {
						Log.d(LOG_TAG, "Battery low, killing the accelerometer!");
						accelerometer.stop(getApplicationContext(),accelerometerListener);
					} else if (!accelerometer.isRunning() && (isCharging || !isLow)) {
						Log.d(LOG_TAG, "Plugged in, restarting the accelerometer");
						accelerometer.start(getApplicationContext(),accelerometerListener);
					}
				}

				Log.d(LOG_TAG, "OnBatteryLevelChanged");
			}

		});
	}

	public void setListener(AccelerometerListener listener) {
		accelerometerListener = listener;
		PrefManager.init(getApplicationContext());
		// Defaults to true here, unlike the listener's constructor. If the listener is already
		// running, setRecordData leaves the value unchanged.
		accelerometerListener.setRecordData(PrefManager.getBoolean("pref_misc_record_new", true));
	}

	public void start() {
		// Repeated calls do not start the accelerometer twice.
		if (!isRunning) {
			isRunning = true;
			accelerometer.start(getApplicationContext(),accelerometerListener);
		}

	}

	public void stop() {
		if (isRunning) {
			isRunning = false;
		}
		try {
			// The pending delayed restart is cancelled before stopping, so it cannot start sensing
			// again afterwards. stopSelf runs even if either call throws.
			accelerometer.cancelRestart();
			accelerometer.stop(getApplicationContext(),accelerometerListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopSelf();
	}

	public void onScreenOff() {
		Log.d(LOG_TAG, "onScreenOff");
	}

	public int restart() {
		// Returns the delay in milliseconds before sensing resumes: 2000 while running, with a
		// partial wake lock held so the CPU stays awake through the delay, or 0 when nothing was
		// scheduled.
		int restartTime = 2000;
		if (isRunning) {

			WakeLocker.get(getApplicationContext()).acquirePartial();
			accelerometer.restartDelayed(getApplicationContext(),restartTime);
		} else {
			restartTime = 0;
		}

		return restartTime;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// Keep the service running until it is explicitly stopped.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(LOG_TAG, "onDestroy()");
		// Unregisters the same listener instance that onCreate stored in batteryListener.
		TellalioBatteryManager.get(getApplicationContext()).removeListener(batteryListener);
		notificationManager.cancel(R.string.notification_running);

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.d(LOG_TAG, "Releasing the override");
		}
		// stop also calls stopSelf, here while the service is already being destroyed.
		stop();
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return accelerometerBinder;
	}

	/**
	 * The string resource id doubles as the notification id, and onDestroy cancels by that same
	 * id; startForeground reuses it for the same notification.
	 */
	private void showNotification() {
		CharSequence text = getText(R.string.notification_running);

		Notification notification = new Notification(R.drawable.status_icon, text, System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NightActivity.class), 0);

		notification.setLatestEventInfo(this, getText(R.string.notification_running_description), text, contentIntent);

		notificationManager.notify(R.string.notification_running, notification);

		startForeground(R.string.notification_running, notification);

	}

}
