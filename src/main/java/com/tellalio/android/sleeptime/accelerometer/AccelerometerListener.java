/*
 * Receives accelerometer events, passes each reading to an optional callback and, when recording
 * is on, appends one CSV row per reading to a file named from the start time under a directory on
 * external storage. The constructor reads the recording preference and deletes earlier recordings
 * when it is off. start opens the file and writes a device header before any rows, and stop closes
 * it. setRecordData refuses changes while running, so stop tests the same flag that start used to
 * open the writer.
 */
package com.tellalio.android.sleeptime.accelerometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Environment;

import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;
import com.tellalio.android.sleeptime.util.Log;
import com.tellalio.android.sleeptime.util.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

public class AccelerometerListener implements SensorEventListener {

	private static final String LOG_TAG = "AccelerometerListener";

	private static final String dir = "accelData";

	private static final String postfix = ".csv";

	private SettingsManager settingsManager;

	private static final float battLowTreshold = 0.2f;

	public static final int SCREEN_OFF = 0;
	public static final int SCREEN_ON = 1;

	/**
	 * Receiver for sensor, screen and wake-up events; the should... methods default to true and
	 * can be overridden to decline an event kind.
	 */
	public static abstract class AccelerometerCallback {

		public abstract void OnSensorData(long time, float vals0, float vals1, float vals2);

		public abstract void OnScreenStatusChanged(boolean screenOff);

		public abstract void OnWakeUpRequested();

		public boolean shouldReceiveSensorData() {
			return true;
		}

		public boolean shouldReceiveScreenStatusChanged() {
			return true;
		}

		public boolean shouldReceiveWakeUpRequested() {
			return true;
		}

		public abstract void OnSnooze();

		public abstract void OnScreenDirectionChanged(boolean isUpOrDown);

		public boolean shouldReveiveScreenDirectionChanged() {
			return true;
		}
	}

	private AccelerometerCallback accelerometerCallback;

	/**
	 * Starts true, so rows written before any setScreenOn call carry 1 in the screen column.
	 */
	private boolean screenOn = true;

	private Context context;

	private boolean recordData = true;

	private boolean isRunning = false;

	/**
	 * One builder reused for every row and cleared before each append, so no new builder is made
	 * per sample.
	 */
	private StringBuilder data = new StringBuilder(500);

	public AccelerometerListener(Context context, AccelerometerCallback callback) {
		this.context = context;
		this.accelerometerCallback = callback;

		settingsManager = SettingsManager.get(context);

		PrefManager.init(context);
		// Defaults to false here when the preference is unset.
		recordData = PrefManager.getBoolean("pref_misc_record_new",false);

		if(!recordData){
			clearRecordedData();
		}
		
	}
	
	
	
	/**
	 * Deletes each entry of the data directory but keeps the directory; a missing directory or a
	 * null listing deletes nothing, and failed deletions are skipped without logging.
	 */
	public static void clearRecordedData(){
		File externalDir = Environment.getExternalStorageDirectory();
		File dataDir = new File(externalDir, "/" + dir);
		if (dataDir.exists()) {
			String[] children = dataDir.list();
			if (children != null)
				for (String string : children) {
					File del = new File(dataDir, "/" + string);
					if (del.delete()) {
						Log.v(LOG_TAG, "del");
					}
				}
		}
	}

	/**
	 * Set the record data state. If the listener is running, the value is not
	 * changed and setRecordData returns false, otherwise the value is updated
	 * and returns true.
	 */
	public boolean setRecordData(boolean recordData) {
		boolean result;

		if (isRunning) {
			result = false;
		} else {
			this.recordData = recordData;
			result = true;
		}

		return result;
	}

	/**
	 * Marks the listener running before opening the file. If opening fails, the exception is
	 * printed and swallowed, and writeData's own catch absorbs the failing writes.
	 */
	public void start() {
		isRunning = true;
		if (recordData) {
			try {
				// The name has one-second resolution, and FileOutputStream opens without append,
				// so a second start within the same second truncates that file.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				currentFile = sdf.format(System.currentTimeMillis()) + postfix;
				Log.d(LOG_TAG, currentFile);

				File externalDir = Environment.getExternalStorageDirectory();
				File dataDir = new File(externalDir, "/" + dir);

				// mkdir creates only the last path level, under the external storage root.
				if (!dataDir.exists() || !dataDir.isDirectory())
					dataDir.mkdir();

				File file = new File(dataDir, currentFile);

				if (!file.exists()) {
					file.createNewFile();
				}

				FileOutputStream fos = new FileOutputStream(file);
				out = new OutputStreamWriter(fos);

				writeHeader();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String currentFile;

	/**
	 * isRunning is cleared only after the close, so setRecordData stays blocked until the writer
	 * is done.
	 */
	public void stop() {
		if (recordData) {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isRunning = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from other sensor types are ignored.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			writeData(event.values[0], event.values[1], event.values[2], event.timestamp / 1000);
		}
	}

	private void writeData(float x, float y, float z, long timestamp) {

		// Rows and callbacks are stamped with wall-clock milliseconds taken here.
		long time = System.currentTimeMillis();

		if (accelerometerCallback != null) {
			// The callback gets every reading, whether or not recording is on.
			accelerometerCallback.OnSensorData(time, x, y, z);
		}

		if (recordData) {
			try {
				data.setLength(0);
				// A row reads like "t, 0.12, 9.81, -0.3, 0.85, 1," plus a newline: time, x, y, z,
				// the battery level queried anew for each sample, then 1 or 0 for the screen,
				// ending in a trailing comma.
				data.append(time).append(", ").append(x).append(", ").append(y).append(", ").append(z).append(", ").append(TellalioBatteryManager.get(context).getLevelFloat()).append(", ")
						.append((screenOn ? 1 : 0)).append(",").append("\n");
				// Write failures are swallowed without logging; the callback has already run by
				// this point.
				out.write(data.toString(), 0, data.length());
			} catch (Exception e) {
			}

		}

	}

	private OutputStreamWriter out;

	/**
	 * Writes six lines, one value each, ahead of the data rows: manufacturer, device, model, OS
	 * release, start time and the configured sensor delay.
	 */
	private void writeHeader() {
		// manufacturer, device, model, android version, recording time, sensor delay
		StringBuilder header = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd@HH-mm-ss");
		try {
			header.append(android.os.Build.MANUFACTURER).append("\n");
			header.append(android.os.Build.DEVICE).append("\n");
			header.append(android.os.Build.MODEL).append("\n");
			header.append(android.os.Build.VERSION.RELEASE).append("\n");
			header.append(sdf.format(System.currentTimeMillis())).append("\n");
			header.append(settingsManager.getSensorDelay()).append("\n");

			out.write(header.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendResult(Activity activity) {

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "Accelerometer data");
		// Points at the file name last set by start, under the same directory getDataDir returns.
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + dir + "/" + currentFile));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(Intent.createChooser(i, "Email:"));
	}

	public void setScreenOn(int screenValue) {
		// Any non-zero value counts as screen on. The callback is told on every call, even when
		// the state has not changed.
		screenOn = screenValue != 0;
		if (accelerometerCallback != null)
			accelerometerCallback.OnScreenStatusChanged(screenOn);
	}

	public static File getDataDir() {
		return new File(Environment.getExternalStorageDirectory(), "/" + dir);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
