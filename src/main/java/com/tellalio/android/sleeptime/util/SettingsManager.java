/*
 * Keeps one shared instance over a private preferences file and stores a single integer, the
 * sensor delay, which reads back as 0 until one is saved.
 */
package com.tellalio.android.sleeptime.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

	public static final String PREF_NAME = "Tellalio_AccelerometerTest_Preferences";
	
	public static final String PREF_SENSOR_DELAY = "AAT_SensorDelay";
	
	private static SettingsManager settingsManager = null;
	
	private final SharedPreferences pref;
	private final SharedPreferences.Editor prefEditor;
	
	private SettingsManager(Context ctx) {
		pref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = pref.edit();
	}
	
	/**
	 * The first call builds the instance with the context it is given, and later calls return that
	 * same instance and ignore their own context.
	 */
	public static SettingsManager get(Context ctx) {
		if(settingsManager == null) {
			settingsManager = new SettingsManager(ctx);
		}
		return settingsManager;
	}
	
	public void setSensorDelay(int val) {
		// commit writes synchronously, and its boolean result is discarded.
		prefEditor.putInt(PREF_SENSOR_DELAY, val).commit();
	}
	
	public int getSensorDelay() {
		return pref.getInt(PREF_SENSOR_DELAY, 0);
	}
}
