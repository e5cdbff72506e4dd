package com.tellalio.matlab;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a recorded route as handed from the motion processor to the screens.
 */
public class MotionProcessorLocation implements Parcelable {
    public final double latitude;
    public final double longitude;

    public MotionProcessorLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private MotionProcessorLocation(Parcel in) {
        this(in.readDouble(), in.readDouble());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<MotionProcessorLocation> CREATOR = new Creator<MotionProcessorLocation>() {
        @Override
        public MotionProcessorLocation createFromParcel(Parcel in) {
            return new MotionProcessorLocation(in);
        }

        @Override
        public MotionProcessorLocation[] newArray(int size) {
            return new MotionProcessorLocation[size];
        }
    };
}
