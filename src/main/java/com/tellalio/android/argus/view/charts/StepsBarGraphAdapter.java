/*
 * Turns a steps check-in into a bar graph of 60 equal time buckets. The buckets span 06:00 to
 * 22:00 on the day holding the check-in's midpoint, in the zone from countDateTimeZone, and the
 * window widens to include any profile entry earlier or later than that. Each profile entry holds
 * an offset in ms from the check-in start, then a step count. prepareData must run first to set
 * the labels and fill mValues; generateDataToDisplay then scales each bucket against the busiest
 * one, and sumValuesToPosition totals buckets from the start up to a given position.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

/**
 * Responsible for preparing detailed steps data of a check in for the bar graph.
 */
public class StepsBarGraphAdapter implements BarGraphAdapter {
    private static final String VIEW_LOG_TAG = StepsBarGraphAdapter.class.getSimpleName();

    private static final int NUMBER_OF_INTERVALS = 60;

    /**
     * Null until prepareData runs, so getTimeFormat returns null before then.
     */
    private SimpleDateFormat mTimeFormat;
    private String mLeftTimeText = "";
    private String mRightTimeText = "";

    private final ArrayList<StepsValues> mValues = new ArrayList<>();

    private Paint mTextPaint = new Paint();

    public StepsBarGraphAdapter(@NonNull Context context) {
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
    }

    public int getNumberOfIntervals() {
        return NUMBER_OF_INTERVALS;
    }

    @Override
    public void prepareData(@NonNull Context context, @NonNull ICheckIn checkIn, @NonNull SortedSet<List<Number>> stepsProfiles, @NonNull Rect mRightTextBounds) {


        // setup time formatter according to the system setup. For 24 hours system setup, use 24 hours format
        if (DateFormat.is24HourFormat(context)) {
            mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        // The same zone is used for the day boundaries below, so the labels match the window's
        // wall-clock hours.
        mTimeFormat.setTimeZone(checkIn.countDateTimeZone().toTimeZone());

        //get start and end time of the steps chart
        long checkInStartTime = checkIn.getStart();
        // Midnight of the check-in's middle day anchors the default window; a check-in from 23:00
        // to 07:00 has its midpoint at 03:00 and so uses the later day.
        Date dayCenter = getCheckInDayMidnight(checkIn);
        Date startTime = getStartDate(dayCenter, checkIn, stepsProfiles);
        Date endTime = getEndDate(dayCenter, checkIn, stepsProfiles);

        // Setup bottom bar text

        mLeftTimeText = mTimeFormat.format(startTime);
        mRightTimeText = mTimeFormat.format(endTime);
        // mRightTextBounds is an output parameter that receives the pixel bounds of the right
        // label as drawn with mTextPaint.
        mTextPaint.getTextBounds(mRightTimeText, 0, mRightTimeText.length(), mRightTextBounds);

        //divide the steps time interval into NUMBER_OF_INTERVALS (60) divisions
        long timeDiff = endTime.getTime() - startTime.getTime();
        // In the default 16 h window, 57,600,000 ms / 60 gives 960,000 ms, or 16 min per bucket;
        // for a widened window whose length is not a multiple of 60, the remainder is dropped.
        long timeDiffPerItem = timeDiff / NUMBER_OF_INTERVALS;

        // clear all the old values

        mValues.clear();

        for (int i = 0; i < NUMBER_OF_INTERVALS; i++) {
            StepsValues stepsValues = new StepsValues();

            // Each bucket receives exactly one timestamp, its start time.
            stepsValues.addTimestamp(startTime.getTime() + i * timeDiffPerItem);
            mValues.add(stepsValues);
        }

        for (List<Number> list : stepsProfiles) {
            //for each profile entry, determine which interval does it belong to and add it to that particular interval

            long profileTimeDiff = list.get(0).longValue() + checkInStartTime - startTime.getTime();
            // The entry's offset is made absolute by adding the check-in start and is then
            // measured from the window start. If the check-in starts at 06:00, an entry with
            // offset 3,600,000 ms is 1 h into the default window and lands in bucket 3.
            int where = (int) (profileTimeDiff / timeDiffPerItem);


            // Indices below 0 or above 60 are clamped to the first or last bucket and logged.
            // Exactly 60 is reached by an entry at the very end of the window and goes into bucket
            // 59 without logging.
            if (where < 0) {
                where = 0;
                Log.e(VIEW_LOG_TAG, "Counted position " + where + " is invalid for check in " + checkIn);
            } else if (where > NUMBER_OF_INTERVALS) {
                where = NUMBER_OF_INTERVALS - 1;
                Log.e(VIEW_LOG_TAG, "Counted position " + where + " is invalid for check in " + checkIn);
            } else if (where == NUMBER_OF_INTERVALS) {
                where = NUMBER_OF_INTERVALS - 1;
            }

            StepsValues stepsValues = mValues.get(where);
            stepsValues.addDistance(list.get(0).longValue());
            // Step counts accumulate, so a bucket's bar reflects all steps recorded in its time
            // slot.
            stepsValues.addSteps(list.get(1).longValue());
        }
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

        final float singleIntervalWidth = (float) width / getNumberOfIntervals();
        final float paddingSize = singleIntervalWidth * INTERVAL_PADDING_WEIGHT;
        // The busiest bucket's total sets the full bar height.
        float maxSteps = getMaxSteps();

        // create a rectangle for each element from values
        int size = mValues.size();
        for (int i = 0; i < size; i++) {
            long stepsForCurrentElement = mValues.get(i).getSteps();

            DataToDisplay dataToDisplay = new DataToDisplay();
            // Buckets with no steps draw a fixed placeholder-height bar in the white_50_alpha
            // colour, whatever the scale. When every bucket is 0, all bars take this branch.
            if (stepsForCurrentElement == 0) {
                dataToDisplay.setRectangle(new RectF(i * singleIntervalWidth + paddingSize,
                        height - mPlaceHolderHeight - paddingBottom,
                        i * singleIntervalWidth + singleIntervalWidth - paddingSize,
                        height - paddingBottom));
                dataToDisplay.setColor(context.getResources().getColor(R.color.white_50_alpha));
            } else {
                // The top is the usable height times the share missing from the maximum. With a
                // maximum of 1,200 and 300 steps, the fraction is 0.75, so the top sits three
                // quarters of the way down the usable height; the busiest bucket reaches 0.
                dataToDisplay.setRectangle(new RectF(i * singleIntervalWidth + paddingSize,
                        (height - mPlaceHolderHeight - paddingBottom) * ((maxSteps - (float) stepsForCurrentElement) / maxSteps),
                        i * singleIntervalWidth + singleIntervalWidth - paddingSize,
                        height - paddingBottom));
                dataToDisplay.setColor(Color.WHITE);
            }

            rv.add(dataToDisplay);
        }
        return rv;
    }

    @Override
    public Paint getTextPaint() {
        return mTextPaint;
    }

    @Override
    public String leftTimeText() {
        return mLeftTimeText;
    }

    @Override
    public String rightTimeText() {
        return mRightTimeText;
    }

    /**
     * Gives a running total over buckets 0 through position inclusive, so position 9 sums the
     * first 10. Positions past the end sum all buckets and negative positions give zeros. It
     * returns null only when prepareData has not filled the buckets.
     */
    public HashMap<String, Number> sumValuesToPosition(int position) {

        if (mValues.isEmpty()) {
            return null;
        }

        int size = Math.min(position + 1, mValues.size());

        long sumOfSteps = 0;
        long sumOfDistance = 0;
        for (int i = 0; i < size; i++) {

            sumOfDistance += mValues.get(i).getDistance();
            sumOfSteps += mValues.get(i).getSteps();

        }
        HashMap<String, Number> rv = new HashMap<>(2);
        rv.put("distance", sumOfDistance);
        rv.put("steps", sumOfSteps);
        return rv;
    }

    @Nullable
    @Override
    public SimpleDateFormat getTimeFormat() {
        return mTimeFormat;
    }

    /**
     * Calculates whether to begin chart from 6 a.m. or the begin time of
     * the earliest record in the set, depending on which occurs first.
     *
     * @param dayMidnight
     * @param outStepsProfiles
     * @return the begin {@link Date} object.
     */
    private static Date getStartDate(@NonNull Date dayMidnight, @NonNull ICheckIn checkIn, @Nullable SortedSet<List<Number>> outStepsProfiles) {
        Calendar calendar = GregorianCalendar.getInstance(checkIn.countDateTimeZone().toTimeZone(), Locale.getDefault());
        calendar.setTime(dayMidnight);
        // Starts from 06:00 on the given day. When the set has entries and the first one, made
        // absolute by adding the check-in start, is earlier, that exact time is used instead; a
        // null or empty set keeps 06:00.
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        long startTime = calendar.getTimeInMillis();
        if (outStepsProfiles != null && !outStepsProfiles.isEmpty()) {
            Number offset = outStepsProfiles.first().get(0);
            long value = checkIn.getStart() + offset.longValue();
            if (value < startTime) {
                startTime = value;
                calendar.setTimeInMillis(startTime);
            }
        }
        return calendar.getTime();
    }

    /**
     * Calculates whether to end chart at 10 p.m. or the end time of
     * the latest record in the set, depending on which occurs later.
     *
     * @param dayMidnight
     * @param outStepsProfiles
     * @return the end {@link Date} object.
     */
    private static Date getEndDate(@NonNull Date dayMidnight, @NonNull ICheckIn checkIn, @Nullable SortedSet<List<Number>> outStepsProfiles) {
        Calendar calendar = GregorianCalendar.getInstance(checkIn.countDateTimeZone().toTimeZone(), Locale.getDefault());
        calendar.setTime(dayMidnight);
        // Mirrors getStartDate: it ends at 22:00 unless the last entry, made absolute, falls
        // later, in which case that exact time is used.
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        long endTime = calendar.getTimeInMillis();
        if (outStepsProfiles != null && !outStepsProfiles.isEmpty()) {
            Number offset = outStepsProfiles.last().get(0);
            long value = checkIn.getStart() + offset.longValue();
            if (value > endTime) {
                endTime = value;
                calendar.setTimeInMillis(endTime);
            }
        }
        return calendar.getTime();
    }

    @NonNull
    private static Date getCheckInDayMidnight(ICheckIn checkIn) {
        // Takes the midpoint as start plus half the duration, then truncates it to midnight in the
        // check-in's zone.
        long dayTimeInMillis = checkIn.getStart() + (checkIn.getEnd() - checkIn.getStart()) / 2;
        Calendar calendar = GregorianCalendar.getInstance(checkIn.countDateTimeZone().toTimeZone(), Locale.getDefault());
        calendar.setTimeInMillis(dayTimeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns the largest bucket step total as a float, or 0 when mValues is empty.
     */
    private float getMaxSteps() {
        float maxSteps = 0;
        if (!mValues.isEmpty()) {
            for (StepsValues values : mValues) {
                if (values.getSteps() > maxSteps) {
                    maxSteps = values.getSteps();
                }
            }
        }
        return maxSteps;
    }
}
