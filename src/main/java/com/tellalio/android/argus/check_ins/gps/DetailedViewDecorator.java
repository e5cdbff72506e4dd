/*
 * Interface for objects that draw one live value of a recording into a DetailedValue. decorate
 * prepares the view for a unit system. onNewMotionProcessorStepCounterDetails then receives the
 * current speed, each step-counter batch and the check-in being recorded.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * Shows one live value of a recording in a {@link DetailedValue}.
 */
public interface DetailedViewDecorator {

    String getName();

    void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType);

    void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double speed,
                                                MotionProcessorStepCounterDetail[] details, ICheckIn gpsTagExercise);
}
