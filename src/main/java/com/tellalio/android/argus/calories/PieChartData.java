package com.tellalio.android.argus.calories;

/**
 * One slice of a {@link PieChartView}.
 */
public class PieChartData {
    public float value;
    public int color;
    public String title;
}
