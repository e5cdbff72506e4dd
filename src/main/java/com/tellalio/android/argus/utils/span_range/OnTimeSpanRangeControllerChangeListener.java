/*
 * Extends OnTimeSpanRangeChangedListener with three callbacks that each receive the activity, the
 * insights statistics fragment and a TimeSpanRangeController that may be null; one answers with a
 * boolean, one returns nothing, and one also receives a Checkable view to configure.
 */
package com.tellalio.android.argus.utils.span_range;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.insights.InsightsStatisticsFragment;

import hell.views.Checkable;

/**
 * OnTimeSpanRangeControllerChangeListener allows to customize
 * displaying {@link TimeSpanRangeController} for
 * each Controller.
 */
public interface OnTimeSpanRangeControllerChangeListener extends OnTimeSpanRangeChangedListener {

    boolean shouldChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment insightsStatisticsFragment, @Nullable TimeSpanRangeController timeSpanRangeController);

    void onChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment insightsStatisticsFragment, @Nullable TimeSpanRangeController controller);

    /**
     * The controller may be null here as in the other two callbacks, so implementations must set
     * up the Checkable without it in that case.
     */
    void setupTimeSpanRangeViewForController(Activity activity, InsightsStatisticsFragment insightsStatisticsFragment, @Nullable TimeSpanRangeController controller,Checkable timeSpanRangeView);
}
