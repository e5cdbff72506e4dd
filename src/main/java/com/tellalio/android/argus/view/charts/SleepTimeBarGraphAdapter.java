/*
 * Turns a sleep check-in into a bar graph of 61 equal time buckets. prepareData must run first: it
 * picks the time format and zone, sets the left and right labels from the sleep start and end, and
 * fills mValues with one SleepTimeValues per bucket, adding each [time, percent] profile entry to
 * the bucket its time falls in. generateDataToDisplay and sumValuesToPosition then read mValues,
 * either turning each bucket's mean percent into a rectangle and colour or reporting one bucket's
 * timestamp and mean. Each prepareData call replaces all buckets.
 */
package com.tellalio.android.argus.view.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.TypedValue;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;

/**
 * Responsible for preparing detailed sleep data of a check in for the bar graph.
 */
public class SleepTimeBarGraphAdapter implements BarGraphAdapter {

    /**
     * Null until prepareData runs, so getTimeFormat returns null before then.
     */
    private SimpleDateFormat mTimeFormat;
    private String mLeftTimeText = "";
    private String mRightTimeText = "";

    private String VIEW_LOG_TAG = SleepTimeBarGraphAdapter.class.getSimpleName();

    /**
     * Holds one entry per bucket; it is rebuilt by each prepareData call and read by
     * generateDataToDisplay and sumValuesToPosition.
     */
    private final ArrayList<SleepTimeValues> mValues = new ArrayList<>();

    private Paint mTextPaint = new Paint();

    public SleepTimeBarGraphAdapter(@NonNull Context context) {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
    }

    public int getNumberOfIntervals() {
        return 61;
    }

    @Override
    public void prepareData(@NonNull Context context, @NonNull ICheckIn checkIn, @NonNull SortedSet<List<Number>> stepsProfiles, @NonNull Rect mRightTextBounds) {

        // setup time formatter according to the system setup. For 24 hours system setup, use 24 hours format
        if (DateFormat.is24HourFormat(context)) {
            mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        // Labels show wall-clock times in the zone given by countDateTimeZone, not the device
        // zone.
        mTimeFormat.setTimeZone(checkIn.countDateTimeZone().toTimeZone());

       //get start and end time of sleep
        Long startTimeLong = getLongValueOrNull(checkIn,"start");
        Long endTimeLong = getLongValueOrNull(checkIn,"end");

        // Each bound falls back to the check-in's own start or end when no usable Long or Date
        // value was found.
        if (startTimeLong == null){
            startTimeLong = checkIn.getStart();
        }

        if (endTimeLong ==null){
            endTimeLong = checkIn.getEnd();
        }


        Date startTime = new Date(startTimeLong);
        Date endTime = new Date(endTimeLong);

        // Setup left corner & right corner text
        mLeftTimeText = mTimeFormat.format(startTime);

        mRightTimeText = mTimeFormat.format(endTime);
        // mRightTextBounds is an output parameter that receives the pixel bounds of the right
        // label as drawn with mTextPaint.
        mTextPaint.getTextBounds(mRightTimeText, 0, mRightTimeText.length(), mRightTextBounds);

        //divide the sleep time interval into getNumberOfIntervals() divisions
        long timeDiff = endTime.getTime() - startTime.getTime();
        // Integer division drops the remainder: an 8 h span of 28,800,000 ms gives 472,131 ms per
        // bucket, leaving 9 ms past the last bucket start. The span must be at least 61 ms,
        // otherwise this is 0 and dividing by it below throws ArithmeticException.
        long timeDiffPerItem = timeDiff / getNumberOfIntervals();

        // clear all the old values

        mValues.clear();

        for (int i = 0; i < getNumberOfIntervals(); i++) {
            SleepTimeValues sleepTimeValues = new SleepTimeValues();
                // Each bucket receives exactly one timestamp, its start time.
                sleepTimeValues.addTimestamp(startTime.getTime() + i * timeDiffPerItem);
            mValues.add(sleepTimeValues);
        }

        for (List<Number> list : stepsProfiles) {
            //for each percent, determine which interval does it belong to and add it to that particular interval

            long profileTimeDiff = list.get(0).longValue() - stepsProfiles.first().get(0).longValue();
            // Positions count from the first entry in the set, not from the sleep start, so that
            // entry lands in bucket 0; with 472,131 ms buckets, an entry 1,000,000 ms later goes
            // to bucket 2.
            int where = (int) (profileTimeDiff / timeDiffPerItem);

            // Indices below 0 or above 61 are clamped to the first or last bucket and logged.
            // Exactly 61 can come from the dropped remainder at the end of the span and is folded
            // into bucket 60 without logging.
            if (where < 0) {
                where = 0;
                Log.e(VIEW_LOG_TAG, "Counted position " + where + " is invalid for check in " + checkIn);
            } else if (where > getNumberOfIntervals()) {
                where = getNumberOfIntervals() -1;
                Log.e(VIEW_LOG_TAG, "Counted position " + where + " is invalid for check in " + checkIn);
            } else if (where == getNumberOfIntervals()){
                where = getNumberOfIntervals()-1;
            }
            SleepTimeValues sleepTimeValues = mValues.get(where);
            float val = list.get(1).floatValue();
            // Each entry raises the bucket's count and running total, so the bucket later shows
            // the mean of every percent that fell into it.
            sleepTimeValues.addPercent(val);
        }

    }

    /**
     * Reads the property from the "sleepreport" map when the check-in has one, and only otherwise
     * from the top level. Returns a Long as is and a Date as its milliseconds; anything else gives
     * null.
     */
    private Long getLongValueOrNull(@NonNull ICheckIn checkIn, String propertyName) {
        Object object = null;
        if (checkIn.containsProperty("sleepreport")) {
            Map<String, Object> map = checkIn.getPropertyAsMap("sleepreport");
            object = map.get(propertyName);
        } else if (checkIn.containsProperty(propertyName)) {
            object = checkIn.getProperty(propertyName);
        }
        if (object != null) {
            if (object instanceof Long) {
                return (Long) object;
            } else if (object instanceof Date) {
                return ((Date) object).getTime();
            }
        }
        return null;
    }

    /**
     * Generate the DataToDisplay array.
     */
    @NonNull
    public ArrayList<DataToDisplay> generateDataToDisplay(
            @NonNull Context context,
            int width,
            int height,
            float INTERVAL_PADDING_WEIGHT,
            float mPlaceHolderHeight,
            float paddingBottom) {
        ArrayList<DataToDisplay> rv = new ArrayList<>();

        // For example, a width of 610 px gives 10 px per bucket; with a padding weight of 0.1 each
        // bar is inset 1 px per side, so bar i spans from 10i + 1 to 10i + 9.
        final float singleIntervalWidth = (float) width / getNumberOfIntervals();
        final float paddingSize = singleIntervalWidth * INTERVAL_PADDING_WEIGHT;

        float previousValue = -1;

        // create a rectangle for each element from values
        int size = mValues.size();
        for (int i = 0; i < size; i++) {
            // The bar top is the usable height (height minus placeholder and bottom padding) times
            // one minus the mean, so a higher mean draws a taller bar. With height 200,
            // placeholder 10, padding 20 and mean 0.75, the top is 170 × 0.25 = 42.5 and the bar
            // runs down to 180. An empty first bucket has mean 0 and draws only a
            // placeholder-height bar.
            float stepsForCurrentElement = 1 - mValues.get(i).getMeanPercent();
            DataToDisplay dataToDisplay = new DataToDisplay();
            // Empty buckets after the first repeat the previous bar's height, so gaps show as a
            // flat continuation. The initial -1 of previousValue is never read, because bucket 0
            // is excluded.
            if (mValues.get(i).getAmount() == 0 && i != 0) {
                stepsForCurrentElement = previousValue;
            }

            dataToDisplay.setRectangle(new RectF(i * singleIntervalWidth + paddingSize,
                    (height - mPlaceHolderHeight - paddingBottom) * stepsForCurrentElement,
                    i * singleIntervalWidth + singleIntervalWidth - paddingSize,
                    height - paddingBottom));


            if (mValues.get(i).getAmount() == 0) { //if there is no value, make it transparent if there is no previous color specified. Otherwise, use the color of the previously interval
                if (rv.isEmpty()) {
                    dataToDisplay.setColor(context.getResources().getColor(R.color.transparent));
                } else {
                    dataToDisplay.setColor(rv.get(i - 1).getColor());
                }
            } else {

                // The thresholds apply to one minus the mean: a mean above 0.9 is orange, above
                // 0.4 up to 0.9 is green, and 0.4 or less is blue.
                if (stepsForCurrentElement < 0.1) {
                    dataToDisplay.setColor(context.getResources().getColor(R.color.chart_sleeptime_orange));
                } else if (stepsForCurrentElement < 0.6) {
                    dataToDisplay.setColor(context.getResources().getColor(R.color.chart_sleeptime_green));
                } else {
                    dataToDisplay.setColor(context.getResources().getColor(R.color.chart_sleeptime_blue));
                }
            }

            rv.add(dataToDisplay);

            previousValue = stepsForCurrentElement;

        }
        return rv;
    }

    @Override
    public Paint getTextPaint() {
        return mTextPaint;
    }

    @NonNull
    @Override
    public String leftTimeText() {
        return mLeftTimeText;
    }

    @NonNull
    public String rightTimeText() {
        return mRightTimeText;
    }

    @Nullable
    @Override
    public HashMap<String, Number> sumValuesToPosition(int position) {

        // Returns the single bucket at position rather than a running sum: its start timestamp and
        // mean percent. It returns null when the position is outside 0 to 60 or prepareData has
        // not yet filled the buckets.
        if (!mValues.isEmpty() && position < mValues.size() && position >= 0) {
            SleepTimeValues sleepTimeValues = mValues.get(position);
            HashMap<String, Number> rv = new HashMap<>(2);
            rv.put("timestamp", sleepTimeValues.getTimestamp());
            rv.put("mean_percent", sleepTimeValues.getMeanPercent());
            return rv;
        }

        return null;
    }

    @Nullable
    @Override
    public SimpleDateFormat getTimeFormat() {
        return mTimeFormat;
    }
}
