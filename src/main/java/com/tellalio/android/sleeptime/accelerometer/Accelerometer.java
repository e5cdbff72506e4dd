/*
 * Registers an AccelerometerListener with the first accelerometer sensor the SensorManager
 * reports, and holds a partial wake lock from WakeLocker between start and stop. start takes the
 * wake lock, calls listener.start(), then registers the listener at the sensor delay from
 * SettingsManager. stop undoes those steps in reverse order. The SensorManager is looked up on
 * first use and cached, and the last listener passed to startAccelerometer is kept so that
 * restartDelayed can register it again later through a Handler.
 */
package com.tellalio.android.sleeptime.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import com.tellalio.android.sleeptime.alarm.WakeLocker;
import com.tellalio.android.sleeptime.util.Log;
import com.tellalio.android.sleeptime.util.SettingsManager;

import java.util.List;

public class Accelerometer {
	private SensorManager sensorManager;
	private Sensor regiteredAccelSensor;
	/**
	 * Set to true whenever acquireLock succeeds in start, even if the sensor registration then
	 * fails, so it does not prove that samples are arriving.
	 */
	private boolean isRunning = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * delayed restarts run on that thread.
	 */
	private Handler restart = new Handler();
	private Runnable restartRunnable;
	private AccelerometerListener listener;
	private SettingsManager settingsManager;

	public Accelerometer(Context context) {
		super();
		this.settingsManager = SettingsManager.get(context);
	}

	/**
	 * The wake lock is taken and listener.start() is called before registration, so both stay in
	 * effect until stop even when this returns false because no sensor could be registered.
	 */
	public boolean start(Context ctx, AccelerometerListener listener) {
		Log.d("Accelerometer", "start");
		WakeLocker.get(ctx).acquirePartial();
		listener.start();
		boolean registered = false;
		if (acquireLock(ctx)) {
			isRunning = true;
			registered = startAccelerometer(ctx, listener);
		}
		return registered;
	}

	public void stop(Context ctx, AccelerometerListener listener) {
		Log.d("Accelerometer", "stop");
		WakeLocker.get(ctx).releasePartial();
		releaseLock();
		stopAccelerometer(ctx, listener);
		listener.stop();
		isRunning = false;
	}

	public boolean acquireLock(Context ctx) {
		return true;
	}

	public void releaseLock() {
	}

	/**
	 * Returns null when nothing is cached yet and ctx is null; callers check for that before using
	 * the result.
	 */
	public SensorManager getSensorManager(Context ctx) {
		if (sensorManager == null && ctx != null) {
			sensorManager = (SensorManager) ctx
					.getSystemService(Context.SENSOR_SERVICE);
		}
		return sensorManager;
	}

	public boolean startAccelerometer(Context ctx,
			AccelerometerListener listener) {
		boolean started = false;
		if (getSensorManager(ctx) != null) {
			List<Sensor> accelerometerSensors = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			
			// The listener is stored before the sensor check, so restartDelayed reuses it even
			// when no accelerometer was found.
			this.listener = listener;

			if (accelerometerSensors.size() > 0) {
				regiteredAccelSensor = accelerometerSensors.get(0);
				// Returns whether the framework accepted the registration; the delay comes from
				// user settings.
				started = sensorManager.registerListener(
						listener, regiteredAccelSensor,
						settingsManager.getSensorDelay());
				if (started) {
					Log.d("Accelerometer", "sensor registered");
				} else {
					Log.e("Accelerometer", "cound not register sensor");
				}
			} else {
				Log.e("Accelerometer", "No sensor available");
			}
		}
		return started;
	}

	public void restartDelayed(final Context ctx, final int second) {
		try {
			Log.d("Accelerometer", "Restarting accelerometer in %s sec", second);
			if (restartRunnable == null) {
				// The runnable is created only once and then reused, so it keeps the ctx from the
				// first restartDelayed call. It reads the listener field at run time, so it uses
				// the most recently started listener.
				restartRunnable = new Runnable() {

					@Override
					public void run() {
						Log.d("Accelerometer", "Restarting NOW");
						startAccelerometer(ctx, listener);
					}
				};
			}
			// Posting the same runnable again adds another pending run; cancelRestart removes
			// every pending post of it at once.
			restart.postDelayed(restartRunnable, second * 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRestart() {
		if(restartRunnable != null){
			restart.removeCallbacks(restartRunnable);
		}
	}

	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * unregisterListener with only a listener detaches it from every sensor it was registered on.
	 */
	public void stopAccelerometer(Context ctx, AccelerometerListener listener) {
		SensorManager sensorManager = getSensorManager(ctx);
		if (sensorManager != null) {
			sensorManager.unregisterListener(listener);
		}
	}
}
