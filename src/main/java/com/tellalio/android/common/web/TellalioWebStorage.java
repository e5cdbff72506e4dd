package com.tellalio.android.common.web;

import android.content.Context;
import android.util.Log;

import com.tellalio.android.common.db.LocalStorageDatabaseHelper;

/**
 * This interface is exposed to JS and wraps a database helper that allows us
 * to save data between WebView sessions.
 */
public class TellalioWebStorage {
	private static final String LOG_TAG = "TellalioWebStorage";
	private static TellalioWebStorage instance;

	public static final String INTERFACE_NAME = "tellalioLocalStorage";

	private LocalStorageDatabaseHelper preferences;

	private TellalioWebStorage(Context context) {
		Log.d(LOG_TAG, "new TellalioWebStorage instance");
		preferences = LocalStorageDatabaseHelper.get(context);
	}

	/**
	 * Only the first context is used. Later calls reuse the same helper.
	 */
	public static TellalioWebStorage get(Context context) {
		if (instance == null) {
			instance = new TellalioWebStorage(context);
		}

		Log.d(LOG_TAG, "get()");
		return instance;
	}

	/**
	 * Returns null until get(Context) has run at least once.
	 */
	public static TellalioWebStorage get() {
		Log.d(LOG_TAG, "get()");
		return instance;
	}

	// Exposed methods

	/**
	 * Allows to store some value under a given key.
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public void set(String key, String value) {
		Log.d(LOG_TAG, String.format("set(%s, %s)", key, value));
		preferences.set(key, value);
	}

	/**
	 * Retrieves value by key
	 * 
	 * @param key
	 *            key
	 * @return stored value, null if no value for key was found.
	 */
	public String get(String key) {
		// Reads the store a second time just for the log line, with "N/A" standing in for a
		// missing key.
		Log.d(LOG_TAG,
				String.format("get(%s) -> %s", key,
						preferences.get(key, "N/A")));
		return preferences.get(key);
	}

	/**
	 * Allows to remove stored value
	 * 
	 * @param key
	 *            key
	 */
	public void remove(String key) {
		Log.d(LOG_TAG, String.format("remove(%s)", key));
		preferences.remove(key);
	}
	
	/*
	 * Alternative API
	 */

	/**
	 * Retrieves value by key
	 * 
	 * @param key
	 *            key
	 * @return stored value, null if no value for key was found.
	 */
	public String getItem(String key) {
		// Same as get(key), under the name Web Storage uses. setItem and removeItem do the same
		// for set and remove.
		return get(key);
	}

	/**
	 * Allows to store some value under a given key.
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public void setItem(String key, String value) {
		set(key, value);
	}

	/**
	 * Allows to remove stored value
	 * 
	 * @param key
	 *            key
	 */
	public void removeItem(String key) {
		remove(key);
	}
}
