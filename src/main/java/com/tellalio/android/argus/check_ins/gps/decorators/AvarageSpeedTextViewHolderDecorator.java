/*
 * Fills one detailed-value row with the average speed, using the decorate-then-update order.
 * decorate picks the unit label from the unit system, sets the description and shows an infinity
 * sign as the starting value. Each step-counter update then replaces the value with the check-in's
 * formatted "averageSpeed". The unit label is shown only while the value text is something other
 * than the infinity sign.
 */
package com.tellalio.android.argus.check_ins.gps.decorators;

import android.content.Context;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.GpsTagElementFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.ShortSpeedFormatter;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * Decorates a detailed value with the short average speed.
 */
public class AvarageSpeedTextViewHolderDecorator implements DetailedViewDecorator {

    /**
     * Created in decorate from the chosen units, so an update that arrives before decorate would
     * find it null.
     */
    protected ShortSpeedFormatter mSpeedFormatter;

    private static final String INFINITY_CHARACTER = "\u221E";

    @Override
    public String getName() {
        return "avg-speed";
    }

    @Override
    public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType) {
        mSpeedFormatter = new ShortSpeedFormatter(false, unitsType);

        // Any units value other than METRIC falls back to the mile label; the label is "/"
        // followed by the resource string.
        detailedValue.getUnitView().setText("/" + (unitsType == UnitsType.METRIC ?
                context.getString(R.string.unit_kilometer) :
                context.getString(R.string.unit_mile)));

        detailedValue.getDescriptionView().setText(
                GpsTagElementFactory.getInstance().getElement(getName()).getDescription());
        detailedValue.getValueView().setText(INFINITY_CHARACTER);
        // INVISIBLE keeps the label's space in the layout, whereas an update that yields infinity
        // uses GONE and removes that space.
        detailedValue.getUnitView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double speed,
                                                       MotionProcessorStepCounterDetail[] details, ICheckIn gpsTagExercise) {
        if (gpsTagExercise.getPropertyAsDouble("averageSpeed") != null) {
            double avarageSpeed = gpsTagExercise.getPropertyAsDouble("averageSpeed");
            CharSequence pace = mSpeedFormatter.format(avarageSpeed, null);
            detailedValue.getValueView().setText(pace);
            // Compares against the formatter's output text, so the label hides exactly when the
            // formatted result is the infinity sign alone and shows for every other value.
            detailedValue.getUnitView().setVisibility(
                    INFINITY_CHARACTER.equals(pace.toString()) ? View.GONE : View.VISIBLE);
        }
    }
}
