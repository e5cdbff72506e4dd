package com.tellalio.android.argus.view.charts;

/**
 * Contain all values collected for single interval on the graph for sleeptime chart
 */

public class SleepTimeValues {

    private long timestamp = 0;
    private float percent = 0;
    private int amount = 0;


    /**
     * Return current timestamp
     *
     * @return timestamp for this interval
     */
    public long getTimestamp() {
        return timestamp;
    }


    /**
     * @return current percent (total value before that is going to be calculated)
     */
    public float getPercent() {
        return percent;
    }


    /**
     * Add new timestamp. Timestamps are summed up for this interval.
     *
     * @param timestamp interval timestamp
     */
    public void addTimestamp(long timestamp) {
        // Adds instead of setting; the adapters call it once per new bucket, so the result equals
        // that bucket's start time.
        this.timestamp += timestamp;
    }


    /**
     * Add new percent to values.
     *
     * @param percent new percentage
     */
    public void addPercent(float percent) {
        // amount counts the calls so that getMeanPercent can average them. Example: 0.4 and 0.8
        // give a mean of 0.6.
        this.amount++;
        this.percent += percent;
    }


    /**
     * @return mean percent (linear counted) for this interval
     */
    public float getMeanPercent() {

        // An empty bucket reports 0 instead of dividing by zero.
        if (amount == 0) {
            return 0;
        }

        return percent / amount;
    }


    /**
     * @return amount of elements added to this interval
     */
    public int getAmount() {
        return amount;
    }

}
