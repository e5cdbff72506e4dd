package com.tellalio.android.argus.view.charts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

/**
 * Turns the detailed data of a check-in into the bars, labels and running values of a bar graph.
 */
public interface BarGraphAdapter {

    /** Buckets the profile entries of the check-in and measures the right-hand label into rightTextBounds. */
    void prepareData(Context context, ICheckIn checkIn, SortedSet<List<Number>> profile, Rect rightTextBounds);

    Paint getTextPaint();

    String leftTimeText();

    String rightTimeText();

    /** The values to show for the bar at position, or null when there is none. */
    HashMap<String, Number> sumValuesToPosition(int position);

    SimpleDateFormat getTimeFormat();
}
