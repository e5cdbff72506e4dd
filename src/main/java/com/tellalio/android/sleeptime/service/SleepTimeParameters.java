/*
 * Carries one sleep session's settings and its start time between components. They travel in two
 * formats that must stay in step with their readers: a Parcel, read back by CREATOR, and
 * SharedPreferences keys, read back by MutableSleepTimeParameters.fromSharedPreferences. Every
 * setting is final; only the start time changes, through the subclass or after reading.
 */
package com.tellalio.android.sleeptime.service;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.IOException;

/**
 * The settings of one sleep session: its check-in, the wake-up time and window, snooze, and alarm sound.
 */
public class SleepTimeParameters implements Parcelable {

    /**
     * fromSharedPreferences reads these keys back, so renaming one here orphans any session that
     * is already stored.
     */
    static final String KEY_CHECK_IN = "checkIn";
    static final String KEY_WAKE_UP_TIME = "wakeUpTime";
    static final String KEY_WAKE_UP_PHASE = "wakeUpPhase";
    static final String KEY_SNOOZE_TYPE = "snoozeType";
    static final String KEY_SNOOZE_TIME = "snoozeTime";
    static final String KEY_VOLUME = "volume";
    static final String KEY_RINGTONE = "ringtone";
    static final String KEY_VIBRATE = "vibrate";
    static final String KEY_START_TIME = "startTime";

    protected final CheckIn mCheckIn;
    protected final long mWakeUpTime;
    protected final int mWakeUpPhase;
    protected final SnoozeType mSnoozeType;
    protected final int mSnoozeTime;
    protected final int mVolume;
    protected final String mRingtone;
    protected final boolean mVibrate;
    /**
     * When the session started, 0 until the handler starts it.
     */
    protected long mStartTime;

    /**
     * @param wakeUpPhase length of the wake-up window before wakeUpTime, in minutes
     * @param snoozeType  null when snooze is off
     * @param snoozeTime  snooze duration in minutes, -1 when snooze is off
     * @param volume      alarm volume in percent
     */
    public SleepTimeParameters(CheckIn checkIn, long wakeUpTime, int wakeUpPhase, SnoozeType snoozeType, int snoozeTime,
                               int volume, String ringtone, boolean vibrate) {
        // Values are stored as given, with no range checks.
        mCheckIn = checkIn;
        mWakeUpTime = wakeUpTime;
        mWakeUpPhase = wakeUpPhase;
        mSnoozeType = snoozeType;
        mSnoozeTime = snoozeTime;
        mVolume = volume;
        mRingtone = ringtone;
        mVibrate = vibrate;
    }

    protected SleepTimeParameters(SleepTimeParameters other) {
        // The copy shares the same CheckIn object, so changes the handler makes to it are visible
        // through both objects.
        this(other.mCheckIn, other.mWakeUpTime, other.mWakeUpPhase, other.mSnoozeType, other.mSnoozeTime, other.mVolume,
                other.mRingtone, other.mVibrate);
        mStartTime = other.mStartTime;
    }

    public CheckIn getCheckIn() {
        return mCheckIn;
    }

    public long getWakeUpTime() {
        return mWakeUpTime;
    }

    public int getWakeUpPhase() {
        return mWakeUpPhase;
    }

    public SnoozeType getSnoozeType() {
        return mSnoozeType;
    }

    public int getSnoozeTime() {
        return mSnoozeTime;
    }

    public int getVolume() {
        return mVolume;
    }

    public String getRingtone() {
        return mRingtone;
    }

    public boolean isVibrate() {
        return mVibrate;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Writes every field; the check-in goes as JSON under "checkIn". Nothing is written when the
     * check-in cannot be serialised, so no half session is stored.
     */
    public void toSharedPreferencesEditor(SharedPreferences.Editor editor) {
        try {
            // The check-in is written first, so a serialisation failure returns before anything
            // reaches the editor.
            editor.putString(KEY_CHECK_IN, ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(mCheckIn));
        } catch (IOException e) {
            Log.e("SleepTimeParameters", "Could not serialise the check-in!", e);
            return;
        }
        editor.putLong(KEY_WAKE_UP_TIME, mWakeUpTime)
                .putInt(KEY_WAKE_UP_PHASE, mWakeUpPhase)
                .putString(KEY_SNOOZE_TYPE, mSnoozeType != null ? mSnoozeType.name() : null)
                .putInt(KEY_SNOOZE_TIME, mSnoozeTime)
                .putInt(KEY_VOLUME, mVolume)
                .putString(KEY_RINGTONE, mRingtone)
                .putBoolean(KEY_VIBRATE, mVibrate)
                .putLong(KEY_START_TIME, mStartTime);
    }

    @Override
    public String toString() {
        // The check-in is left out of the text.
        return "SleepTimeParameters{wakeUpTime=" + mWakeUpTime + ", wakeUpPhase=" + mWakeUpPhase + ", snoozeType=" + mSnoozeType
                + ", snoozeTime=" + mSnoozeTime + ", volume=" + mVolume + ", ringtone=" + mRingtone + ", vibrate=" + mVibrate
                + ", startTime=" + mStartTime + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records the value's type along with it; CREATOR reads it back with readValue.
        dest.writeValue(mCheckIn);
        dest.writeLong(mWakeUpTime);
        dest.writeInt(mWakeUpPhase);
        // The enum travels by name, and null stands for snooze being off.
        dest.writeString(mSnoozeType != null ? mSnoozeType.name() : null);
        dest.writeInt(mSnoozeTime);
        dest.writeInt(mVolume);
        dest.writeString(mRingtone);
        // The boolean travels as 1 or 0; any non-zero value reads back as true.
        dest.writeInt(mVibrate ? 1 : 0);
        dest.writeLong(mStartTime);
    }

    public static final Creator<SleepTimeParameters> CREATOR = new Creator<SleepTimeParameters>() {
        @Override
        public SleepTimeParameters createFromParcel(Parcel source) {
            // Reads must follow the order in writeToParcel. Java evaluates the constructor's
            // arguments left to right, so snooze time, volume, ringtone and vibrate are read in
            // that order.
            CheckIn checkIn = (CheckIn) source.readValue(SleepTimeParameters.class.getClassLoader());
            long wakeUpTime = source.readLong();
            int wakeUpPhase = source.readInt();
            String snoozeType = source.readString();
            SleepTimeParameters parameters = new SleepTimeParameters(checkIn, wakeUpTime, wakeUpPhase,
                    snoozeType != null ? SnoozeType.valueOf(snoozeType) : null, source.readInt(), source.readInt(),
                    source.readString(), source.readInt() != 0);
            // The start time was written last, so it is read after the constructor's values.
            parameters.mStartTime = source.readLong();
            return parameters;
        }

        @Override
        public SleepTimeParameters[] newArray(int size) {
            return new SleepTimeParameters[size];
        }
    };
}
