/*
 * Counts named events in a private SharedPreferences file, one int per event name. Access goes
 * through a soft-referenced singleton that is rebuilt once the garbage collector clears it.
 */
package com.tellalio.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;

public class SessionEventLogger {

	private static SoftReference<SessionEventLogger> loggerInstance;
	private static final String PREF = "SessionLoggerPreferences";

	public static SessionEventLogger get(Context context) {
		// Rebuilt if it was never created or its reference was cleared. Both paths open the same
		// preferences file, so stored counts carry over.
		if (loggerInstance == null || loggerInstance.get() == null) {
			loggerInstance = new SoftReference<SessionEventLogger>(
					new SessionEventLogger(context));
		}
		return loggerInstance.get();
	}

	private SharedPreferences preferences;

	private SessionEventLogger(Context context) {
		preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		preferences.edit().clear();
	}

	/*
	 * Add an event to the preferences.
	 */
	public void event(String event) {
		// Read, increment and write: a missing key counts as 0, so the first event stores 1.
		preferences.edit()
				.putInt(event, preferences.getInt(event, 0) + 1).commit();
	}

	/*
	 * Get the event count.
	 */
	public int getCount(String event) {
		return preferences.getInt(event, 0);
	}
}
