/*
 * One span of counted steps, as converted to and from JSON maps by AsyncStepsUpdater.
 */
package com.tellalio.android.argus.tracking.steps;

/**
 * Steps counted in one span of time (ms timestamps).
 */
public class StepSpanData {
    /**
     * Public fields and the no-argument constructor let the JSON mapper fill the object.
     */
    public int stepsCountInSpan;
    public long timestampOfStart;
    /**
     * Key under which AsyncStepsUpdater merges spans.
     */
    public long timestampOfEnd;

    public StepSpanData() {
    }

    public StepSpanData(int stepsCountInSpan, long timestampOfStart, long timestampOfEnd) {
        this.stepsCountInSpan = stepsCountInSpan;
        this.timestampOfStart = timestampOfStart;
        this.timestampOfEnd = timestampOfEnd;
    }

    public int getStepsCountInSpan() {
        return stepsCountInSpan;
    }

    public long getTimestampOfStart() {
        return timestampOfStart;
    }

    public long getTimestampOfEnd() {
        return timestampOfEnd;
    }
}
