/*
 * Decides whether the phone lies screen-down against something, from the accelerometer's z value
 * combined with proximity readings. The first call with a non-null context looks up the proximity
 * sensor once and registers a listener that keeps closeToSomething current. All state is static
 * and shared by every caller. Each call moves two capped counters, and the result needs the down
 * counter at its cap while the proximity listener last reported near.
 */
package com.tellalio.android.sleeptime.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tellalio.android.sleeptime.util.Log;

import java.util.List;

public class OrientationDetector {

	/*
	 * Number of consecutive readings the screen must face down before it
	 * counts as turned down.
	 */
	private static final int ORIENTATION_TRESHOLD = 100;

	private static Sensor proximitySensor = null;
	private static boolean checkedForProximity = false;

	private static int screenDownCount = 0;
	private static int screenUpCount = 0;
	private static boolean closeToSomething = false;

	public static boolean isScreenDown(float x, float y, float z, Context context) {

		// The lookup runs only once; the flag is set even when no proximity sensor exists or
		// registration fails. Until a proximity event arrives, closeToSomething keeps its initial
		// false and the method returns false.
		if (!checkedForProximity && context != null) {

			SensorManager sensorMan = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> sensors = sensorMan.getSensorList(Sensor.TYPE_PROXIMITY);

			if (sensors.size() > 0) {
				proximitySensor = sensors.get(0);
			}
			checkedForProximity = true;

			boolean result = sensorMan.registerListener(new SensorEventListener() {

				@Override
				public void onSensorChanged(SensorEvent event) {

					float[] val = event.values;

					for (int i = 0; i < val.length; i++) {
						Log.d("PROXIMITY", "v" + i + ": " + val[i]);
					}

					// Readings above 3.0 or at the sensor's maximum range count as far, anything else as near.
					if (val[0] > 3.0f || val[0] >= event.sensor.getMaximumRange()) {
						closeToSomething = false;
					} else {
						closeToSomething = true;
					}

				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}
			}, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

			Log.d("PROXIMITY", result?"OK":"ERROR");

		}

		// Neither counter goes past the threshold, and an opposite reading resets the other
		// counter only once its own counter is full. For example, after 100 down readings, 99 up
		// readings leave screenDownCount at 100; the 101st up reading clears it.
		if (z <= 0) {
			if (screenDownCount < ORIENTATION_TRESHOLD) {
				++screenDownCount;
			} else {
				screenUpCount = 0;
			}
		} else {
			if (screenUpCount < ORIENTATION_TRESHOLD) {
				++screenUpCount;
			} else {
				screenDownCount = 0;
			}
		}

		return screenDownCount == ORIENTATION_TRESHOLD && closeToSomething;
	}
}
