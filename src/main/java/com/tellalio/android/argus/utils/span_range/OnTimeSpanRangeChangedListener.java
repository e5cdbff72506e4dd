package com.tellalio.android.argus.utils.span_range;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.insights.InsightsStatisticsFragment;

import hell.views.Checkable;

/**
 * Lets the host decide whether a time span may be chosen and how its toggle is labelled. A null
 * controller stands for the open ("all") span.
 */
public interface OnTimeSpanRangeChangedListener {

    boolean shouldChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment insightsStatisticsFragment, @Nullable TimeSpanRangeController timeSpanRangeController);

    void onChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment insightsStatisticsFragment, @Nullable TimeSpanRangeController controller);

    void setupTimeSpanRangeViewForController(Activity activity, InsightsStatisticsFragment insightsStatisticsFragment, @Nullable TimeSpanRangeController controller, Checkable timeSpanRangeView);
}
