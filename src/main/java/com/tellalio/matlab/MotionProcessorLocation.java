package com.tellalio.matlab;

/**
 * One point of a recorded route as handed from the motion processor to the screens.
 */
public class MotionProcessorLocation extends TwoDoubles {
    public final double latitude;
    public final double longitude;

    public MotionProcessorLocation(double latitude, double longitude) {
        super(latitude, longitude);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static final Creator<MotionProcessorLocation> CREATOR = creator(MotionProcessorLocation::new, MotionProcessorLocation[]::new);
}
