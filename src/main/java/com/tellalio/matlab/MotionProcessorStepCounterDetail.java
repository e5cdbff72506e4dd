package com.tellalio.matlab;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a recording at one instant: elapsed active time (s) and distance (m).
 */
public class MotionProcessorStepCounterDetail implements Parcelable {
    public final double duration;
    public final double distance;

    public MotionProcessorStepCounterDetail(double duration, double distance) {
        this.duration = duration;
        this.distance = distance;
    }

    private MotionProcessorStepCounterDetail(Parcel in) {
        this(in.readDouble(), in.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(duration);
        dest.writeDouble(distance);
    }

    public static final Creator<MotionProcessorStepCounterDetail> CREATOR = new Creator<MotionProcessorStepCounterDetail>() {
        @Override
        public MotionProcessorStepCounterDetail createFromParcel(Parcel in) {
            return new MotionProcessorStepCounterDetail(in);
        }

        @Override
        public MotionProcessorStepCounterDetail[] newArray(int size) {
            return new MotionProcessorStepCounterDetail[size];
        }
    };
}
