package com.tellalio.android.argus.view.charts;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;

import java.util.List;

/**
 * How the bar graph of one check-in type gets its data: which property to load and how to turn it into chart elements.
 */
public abstract class BarGraphDataLoadStrategy<T> {

    /** The check-in type this strategy handles. */
    public abstract String getHandledType();

    /** The check-in property that holds the graph's data. */
    public abstract String getPropertyName();

    public abstract List<T> convertCheckInFragmentToChartElement(ICheckIn checkIn, List loadedProperty, UserProfile userProfile) throws Exception;

    public abstract BarGraphAdapter getAdapter(Context context);
}
