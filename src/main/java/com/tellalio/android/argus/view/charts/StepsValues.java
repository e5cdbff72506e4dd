package com.tellalio.android.argus.view.charts;

/**
 * Contain all values collected for single interval on the graph for steps chart
 *
 */

public class StepsValues {
    private long timestamp = 0;
    private long distance = 0;
    private long steps = 0;


    /**
     * Return current timestamp
     *
     * @return timestamp for this interval
     */
    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Return total distance for that interval
     *
     * @return distance for that interval
     */
    public long getDistance() {
        return distance;
    }


    /**
     * Return total steps for that interval
     *
     * @return total steps for that interval
     */
    public long getSteps() {
        return steps;
    }


    /**
     * Add timestamp to current interval.
     *
     * @param timestamp time for that interval
     */
    public void addTimestamp(long timestamp) {
        // Adds instead of setting; each bucket is new when it gets its single timestamp, so the
        // value equals the bucket's start.
        this.timestamp += timestamp;
    }


    /**
     * Add steps to that interval
     *
     * @param steps amount of steps to add
     */
    public void addSteps(long steps) {
        // Steps and distance accumulate across every profile entry placed in this bucket.
        this.steps += steps;
    }


    /**
     * Add distance to that interval
     *
     * @param distance distance to be added to interval
     */
    public void addDistance(long distance) {
        this.distance += distance;
    }

}
