package com.tellalio.matlab;

/**
 * Progress of a recording at one instant: elapsed active time (s) and distance (m).
 */
public class MotionProcessorStepCounterDetail extends TwoDoubles {
    public final double duration;
    public final double distance;

    public MotionProcessorStepCounterDetail(double duration, double distance) {
        super(duration, distance);
        this.duration = duration;
        this.distance = distance;
    }

    public static final Creator<MotionProcessorStepCounterDetail> CREATOR = creator(MotionProcessorStepCounterDetail::new, MotionProcessorStepCounterDetail[]::new);
}
