/*
 * Converts a loaded sleep report profile into sleep-time chart elements and supplies the bar graph
 * adapter that renders them. The first entry of the loaded list is read as a map whose "x" list
 * holds timestamps and whose "y" list holds percentages. Values at the same index in the two lists
 * become one element, and the resulting list is sorted before it is returned.
 */
package com.tellalio.android.argus.view.charts.sleeptime;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.view.charts.BarGraphAdapter;
import com.tellalio.android.argus.view.charts.BarGraphDataLoadStrategy;
import com.tellalio.android.argus.view.charts.SleepTimeBarGraphAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SleepTimeBarGraphLoadStrategy extends BarGraphDataLoadStrategy<SleepTimeChartElement> {

    @Override
    public String getHandledType() {
        return "sleepreport";
    }

    @Override
    public List<SleepTimeChartElement> convertCheckInFragmentToChartElement(ICheckIn checkIn, List loadedStepsProfile, UserProfile userProfile) throws Exception {

        // A missing or empty profile is reported as an exception, not as an empty chart, so the
        // caller has to handle that case.
        if (loadedStepsProfile == null || loadedStepsProfile.isEmpty()) {
            throw new Exception("SleepTime loadedStepsProfile is null or loadedStepsProfile isEmpty!");
        }

        HashMap<String, Object> chartsObject =  (HashMap<String, Object>) loadedStepsProfile.get(0);

        ArrayList<Number> percentages = (ArrayList<Number>)chartsObject.get("y");
        ArrayList<Number> timestamps = (ArrayList<Number>) chartsObject.get("x");

        // Either list being empty is also treated as a failure; a missing "x" or "y" key would
        // instead fail here on the null list.
        if (percentages.isEmpty() || timestamps.isEmpty()) {
            throw new Exception("SleepTime percentages or timestamps are empty!");
        }

        List<SleepTimeChartElement> sleepElements = new ArrayList<SleepTimeChartElement>(percentages.size());

        // Pairing stops at the shorter list: 5 percentages with 4 timestamps give 4 elements, and
        // the extra percentage is dropped.
        for (int i = 0; i < percentages.size() && i < timestamps.size(); i++) {
            SleepTimeChartElement element = new SleepTimeChartElement();
            element.setTimestamp(timestamps.get(i).longValue());
            element.setPercent(percentages.get(i).floatValue());
            sleepElements.add(element);
        }

        // Order comes from the element type's own comparison, so the order of the input lists does
        // not carry through.
        Collections.sort(sleepElements);
        return sleepElements;
    }

    @Override
    public BarGraphAdapter getAdapter(Context context) {
        return new SleepTimeBarGraphAdapter(context);
    }

    @Override
    public String getPropertyName() {
        return "charts";
    }
}
