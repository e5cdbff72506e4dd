/*
 * Picks a new decorator for a recording-screen element id and lets it fill one DetailedValue. The
 * duration and distance decorators defined here work in two steps. In decorate they take the label
 * from GpsTagElementFactory's element of the same name, show a formatted zero and hide the unit
 * view. On each step-counter update they replace the value with the check-in's active duration or
 * distance. Because every call returns a new instance, formatter settings such as the distance
 * units belong to one view only.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.content.Context;
import android.view.View;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.gps.decorators.AvaragePaceTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.gps.decorators.AvarageSpeedTextViewHolderDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.DistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * A new decorator for each value id of the recording screen.
 */
public class TextViewDecoratorsFactory {
    /**
     * Created eagerly and holds no state, so every caller shares it freely.
     */
    private static final TextViewDecoratorsFactory INSTANCE = new TextViewDecoratorsFactory();

    public static TextViewDecoratorsFactory getInstance() {
        return INSTANCE;
    }

    /** Null for an unknown id. */
    public DetailedViewDecorator getDecorator(String elementId) {
        // The constant is compared first, so a null elementId falls through every branch and
        // returns null.
        if ("duration".equals(elementId)) {
            return new DurationDecorator();
        } else if ("distance".equals(elementId)) {
            return new DistanceDecorator();
        } else if ("avg-pace".equals(elementId)) {
            return new AvaragePaceTextViewHolderDecorator();
        } else if ("avg-speed".equals(elementId)) {
            return new AvarageSpeedTextViewHolderDecorator();
        }
        return null;
    }

    private static class DurationDecorator implements DetailedViewDecorator {
        private final DurationFormatter mFormatter = new DurationFormatter(true);

        @Override
        public String getName() {
            return "duration";
        }

        @Override
        public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType) {
            // The label is looked up by getName(), so that name must also be an element id known
            // to GpsTagElementFactory.
            detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance().getElement(getName()).getDescription());
            // Shows zero until the first update arrives, so the view is never blank while
            // recording starts.
            detailedValue.getValueView().setText(mFormatter.format(0d, null));
            detailedValue.getUnitView().setVisibility(View.GONE);
        }

        @Override
        public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double speed,
                                                           MotionProcessorStepCounterDetail[] details, ICheckIn gpsTagExercise) {
            // A null duration leaves the last shown value in place instead of clearing it.
            Double duration = gpsTagExercise.getActiveDuration();
            if (duration != null) {
                detailedValue.getValueView().setText(mFormatter.format(duration, null));
            }
        }
    }

    private static class DistanceDecorator implements DetailedViewDecorator {
        private final DistanceFormatter mFormatter = new DistanceFormatter();

        @Override
        public String getName() {
            return "distance";
        }

        @Override
        public void decorate(Context context, DetailedValue detailedValue, UnitsType unitsType) {
            // The units must be set before zero is formatted below, so the first value already
            // uses the user's units.
            mFormatter.setUnitsType(unitsType);
            detailedValue.getDescriptionView().setText(GpsTagElementFactory.getInstance().getElement(getName()).getDescription());
            detailedValue.getValueView().setText(mFormatter.format(0d, null));
            detailedValue.getUnitView().setVisibility(View.GONE);
        }

        @Override
        public void onNewMotionProcessorStepCounterDetails(DetailedValue detailedValue, double speed,
                                                           MotionProcessorStepCounterDetail[] details, ICheckIn gpsTagExercise) {
            // A null distance keeps the previous text, the same as the duration decorator.
            Double distance = gpsTagExercise.getDistance();
            if (distance != null) {
                detailedValue.getValueView().setText(mFormatter.format(distance, null));
            }
        }
    }
}
