/*
 * Keeps rate-us state in a private SharedPreferences file. It holds whether rate was pressed,
 * whether the dialog was shown, the version code and timestamp of the last reset, and a set of
 * significant-event ids. Writes use apply(), so reads through the same SharedPreferences see new
 * values at once. resetVersionData clears the per-version data but never the rate-pressed flag, so
 * a user who pressed rate stays excluded across updates.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class RateUsSharedPreferences {

	private static final String SIGNIFICANT_EVENTS_COUNT_KEY = "SIGNIFICANT_EVENTS_COUNT_KEY";
	private static final String SHARED_PREFERENCES_RATE_US_NAME = "RateUsPreferences";
	private static final String LAST_SHOWN_FOR_VERSION_KEY = "LastShownForVersion";
	private static final String WAS_DIALOG_VISIBLE_KEY = "KEY_WAS_DIALOG_VISIBLE";
	private static final String TIMESTAMP_OF_VERSION_UPDATE_KEY = "TIMESTAMP_OF_VERSION_UPDATE_KEY";
	/**
	 * Default when no version is stored; it is lower than any real version code, so
	 * wasApplicationUpdated is true on first run.
	 */
	private static final int UNKNOWN_VERSION_CODE = Integer.MIN_VALUE;
	private static final String WAS_RATE_BUTTON_PRESSED_KEY = "KEY_WAS_RATE_BUTTON_PRESSED";
	/**
	 * Default when no reset timestamp is stored; wasApplicationUpdated treats it as needing a
	 * reset.
	 */
	private static final int UNKNOWN_VERSION_UPDATE_TIMESTAMP = -1;
	private SharedPreferences mSharedPreferences;
	
	
	public RateUsSharedPreferences(Context context) {
		mSharedPreferences = context
		        .getSharedPreferences(
		        		SHARED_PREFERENCES_RATE_US_NAME,
		                Context.MODE_PRIVATE);
		
	}
	
	public boolean wasRateButtonPressed() {
		return mSharedPreferences.getBoolean(WAS_RATE_BUTTON_PRESSED_KEY, false);
	}
	
	public void userClickedOnRateButton() {
		mSharedPreferences.edit().putBoolean(WAS_RATE_BUTTON_PRESSED_KEY, true).apply();
	}
	
	public boolean wasRateUsDialogVisible() {
	    return mSharedPreferences.getBoolean(WAS_DIALOG_VISIBLE_KEY, false);
    }
	

	public void rateDialogShowed() {
	   mSharedPreferences.edit().putBoolean(WAS_DIALOG_VISIBLE_KEY, true).apply();
    }
	
	public boolean wasApplicationUpdated() {
	    // True when the stored version is missing or below the hard-coded 1026, or when no reset
	    // timestamp exists. After resetVersionData writes both, this stays false until the stored
	    // data is cleared.
	    return getLastVersion() < 1026 || getTimestampOfVersionUpdate() == UNKNOWN_VERSION_UPDATE_TIMESTAMP;
    }

    public long getTimestampOfVersionUpdate() {
	    return mSharedPreferences.getLong(TIMESTAMP_OF_VERSION_UPDATE_KEY, UNKNOWN_VERSION_UPDATE_TIMESTAMP);
    }

	public int getSignificantEventSize() {
		// An absent set yields the empty default, so a fresh install reports 0.
		return mSharedPreferences.getStringSet(SIGNIFICANT_EVENTS_COUNT_KEY, new HashSet<String>()).size();
	}

	@SuppressWarnings("ResourceType")
	public void reportSignificantEvent(String remoteId) {
		// Adds only while fewer than EVENTS_COUNT_TO_SHOW_RATE_US ids are stored. Duplicates leave
		// the size unchanged because the store is a set: reporting "a", "a", "b" gives 2.
		if (RateUsController.EVENTS_COUNT_TO_SHOW_RATE_US > getSignificantEventSize()) {
			// copy: the set returned by getStringSet must not be modified in place
			Set<String> mSignificantEvents = new HashSet<String>(mSharedPreferences.getStringSet(SIGNIFICANT_EVENTS_COUNT_KEY, new HashSet<String>()));
			mSignificantEvents.add(remoteId);
			mSharedPreferences.edit().putStringSet(SIGNIFICANT_EVENTS_COUNT_KEY, mSignificantEvents).apply();
		}
	}

	@SuppressWarnings("ResourceType")
	public void resetVersionData() {
		long versionCodeUpdateTimestamp = System.currentTimeMillis();
		// Matches the 1026 in wasApplicationUpdated, so after this write that check no longer sees
		// a lower version.
		Integer newVersionCode = 1026;
		
		// Clearing the event set and the visible flag means the new version needs fresh events and
		// can show the dialog once more; the rate-pressed flag is left alone.
		SharedPreferences.Editor editor = mSharedPreferences.edit()
				.putInt(LAST_SHOWN_FOR_VERSION_KEY, newVersionCode)
				.putLong(TIMESTAMP_OF_VERSION_UPDATE_KEY, versionCodeUpdateTimestamp)
				.putBoolean(WAS_DIALOG_VISIBLE_KEY, false)
				.remove(SIGNIFICANT_EVENTS_COUNT_KEY);
		editor.apply();
					
	}

	private int getLastVersion() {
		return mSharedPreferences.getInt(LAST_SHOWN_FOR_VERSION_KEY,
				UNKNOWN_VERSION_CODE);
	}
}
