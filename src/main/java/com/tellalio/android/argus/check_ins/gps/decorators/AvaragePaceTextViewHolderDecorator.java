/*
 * Fills one detailed-value row with the average pace. decorate sets up the unit, the description
 * registered under "avg-pace" and a starting value. After that, each step-counter update rewrites
 * only the value text. The formatter is built in decorate from the chosen units, so decorate must
 * run before any update reaches onNewMotionProcessorStepCounterDetails.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortPaceFormatter;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * Decorates a detailed value with the short average pace.
 */
public class AvaragePaceTextViewHolderDecorator implements DetailedViewDecorator {

    /**
     * Null until decorate runs; it is rebuilt on every decorate call, so the units passed most
     * recently decide the unit label and the value format.
     */
    ShortPaceFormatter mShortPaceFormatter;

    @Override
    public String getName() {
        return "avg-pace";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType) {
        mShortPaceFormatter = new ShortPaceFormatter(unitsType, false);
        detailedValue.getUnitView().setText(mShortPaceFormatter.getUnit());
        detailedValue.getDescriptionView().setText(
                GpsTagElementFactory.getInstance().getElement(getName()).getDescription());
        // Shows the fixed value 2.0, formatted as pace, until the first update arrives.
        detailedValue.getValueView().setText(
                mShortPaceFormatter.format(2.0, null));
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double speed,
                                                       MotionProcessorStepCounterDetail[] details, ICheckIn gpsTagExercise) {
        // This check keeps the unboxing on the next line from failing when the check-in has no
        // "averageSpeed" value; in that case the previous text stays on screen.
        if (gpsTagExercise.getPropertyAsDouble("averageSpeed") != null) {
            double avaragePace = gpsTagExercise.getPropertyAsDouble("averageSpeed");
            detailedValue.getValueView().setText(mShortPaceFormatter.format(avaragePace, null));
        }
    }
}
