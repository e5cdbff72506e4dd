package com.tellalio.android.argus.view.charts.sleeptime;

/**
 * One point of a sleep chart: a moment and the sleep depth in percent; ordered by time.
 */
public class SleepTimeChartElement implements Comparable<SleepTimeChartElement> {

    private long mTimestamp;
    private float mPercent;

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setPercent(float percent) {
        mPercent = percent;
    }

    @Override
    public int compareTo(SleepTimeChartElement other) {
        return mTimestamp < other.mTimestamp ? -1 : (mTimestamp == other.mTimestamp ? 0 : 1);
    }
}
