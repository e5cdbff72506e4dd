/*
 * Carries the recording options and the check-in to fill from the starter to the service as a
 * Parcelable intent extra. The Parcel constructor reads the four values in exactly the order
 * writeToParcel writes them, so changing one side without the other misreads every later value.
 * Booleans travel as 1 or 0 ints, and any non-zero value reads back as true.
 */
package com.tellalio.android.argus.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.model.CheckIn;

/**
 * What a recording measures, and the live check-in it fills.
 */
public class MotionMonitorParameters implements Parcelable {
    /**
     * These fields are package-private and final; MotionMonitorService reads them directly.
     */
    final boolean mGpsEnabled;
    final boolean mStepCounterEnabled;
    final boolean mHeartRateEnabled;
    final CheckIn mCheckIn;

    public MotionMonitorParameters(boolean gpsEnabled, boolean stepCounterEnabled, boolean heartRateEnabled, CheckIn checkIn) {
        mGpsEnabled = gpsEnabled;
        mStepCounterEnabled = stepCounterEnabled;
        mHeartRateEnabled = heartRateEnabled;
        mCheckIn = checkIn;
    }

    private MotionMonitorParameters(Parcel in) {
        // Java evaluates arguments left to right, so the three readInt calls take GPS, step
        // counter and heart rate in their write order before the check-in.
        this(in.readInt() != 0, in.readInt() != 0, in.readInt() != 0, (CheckIn) in.readParcelable(CheckIn.class.getClassLoader()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mGpsEnabled ? 1 : 0);
        dest.writeInt(mStepCounterEnabled ? 1 : 0);
        dest.writeInt(mHeartRateEnabled ? 1 : 0);
        dest.writeParcelable(mCheckIn, flags);
    }

    public static final Creator<MotionMonitorParameters> CREATOR = new Creator<MotionMonitorParameters>() {
        @Override
        public MotionMonitorParameters createFromParcel(Parcel in) {
            return new MotionMonitorParameters(in);
        }

        @Override
        public MotionMonitorParameters[] newArray(int size) {
            return new MotionMonitorParameters[size];
        }
    };
}
