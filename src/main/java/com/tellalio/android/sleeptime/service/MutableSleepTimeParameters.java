/*
 * Holds one sleep session's settings plus a start time that can be changed, and rebuilds a stored
 * session from SharedPreferences. The preferences reader restores every field that
 * SleepTimeParameters.toSharedPreferencesEditor writes, start time included, and gives null when
 * there is nothing usable.
 */
package com.tellalio.android.sleeptime.service;

import android.content.SharedPreferences;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

/**
 * Session parameters the running session updates: its start time.
 */
public class MutableSleepTimeParameters extends SleepTimeParameters {

    /**
     * Takes over every setting and the start time of the given parameters through the protected
     * copy constructor, so both objects share one CheckIn instance.
     */
    public MutableSleepTimeParameters(SleepTimeParameters parameters) {
        super(parameters);
    }

    /**
     * The handler calls this only when the start time is still 0, which is how it tells a new
     * session from a resumed one.
     */
    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    /**
     * Reads what {@link #toSharedPreferencesEditor} wrote; null when no session is stored or its
     * check-in cannot be read.
     */
    public static MutableSleepTimeParameters fromSharedPreferences(SharedPreferences preferences) {
        // A session counts as stored only if its check-in JSON is present, because
        // toSharedPreferencesEditor writes none of the other keys when that JSON fails.
        String checkInJson = preferences.getString(KEY_CHECK_IN, null);
        if (checkInJson == null) {
            return null;
        }
        try {
            CheckIn checkIn = ObjectMapperProvider.getSharedJsonInstance().readValue(checkInJson, CheckIn.class);
            String snoozeType = preferences.getString(KEY_SNOOZE_TYPE, null);
            // Missing keys fall back to a wake-up time of 0, a window of 0, snooze off (null type,
            // -1 minutes), 100 % volume, no ringtone and no vibration. An unknown snooze type name
            // makes valueOf throw, which the catch turns into null.
            MutableSleepTimeParameters parameters = new MutableSleepTimeParameters(new SleepTimeParameters(checkIn,
                    preferences.getLong(KEY_WAKE_UP_TIME, 0), preferences.getInt(KEY_WAKE_UP_PHASE, 0),
                    snoozeType != null ? SnoozeType.valueOf(snoozeType) : null, preferences.getInt(KEY_SNOOZE_TIME, -1),
                    preferences.getInt(KEY_VOLUME, 100), preferences.getString(KEY_RINGTONE, null),
                    preferences.getBoolean(KEY_VIBRATE, false)));
            // The start time is set after construction because the constructor has no parameter
            // for it; a stored 0 makes the handler start the session afresh.
            parameters.mStartTime = preferences.getLong(KEY_START_TIME, 0);
            return parameters;
        } catch (Exception e) {
            Log.e("MutableSleepTimeParameters", "Could not read the stored session!", e);
            return null;
        }
    }
}
