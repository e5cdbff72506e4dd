/*
 * Draws each slice as a filled wedge whose angle is its share of the summed values, starting at
 * twelve o'clock and going clockwise. setData swaps the slices without redrawing, so callers
 * follow it with reload. setRadius caps the radius and redraws.
 */
package com.tellalio.android.argus.calories;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Pie chart of the slices given, each sized by its share of the total.
 */
public class PieChartView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private ArrayList<PieChartData> mData = new ArrayList<>();
    /**
     * 0 or less means the largest circle that fits inside the padding.
     */
    private int mRadius;

    public PieChartView(Context context) {
        super(context);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ArrayList<PieChartData> data) {
        mData = data != null ? data : new ArrayList<PieChartData>();
    }

    public void reload() {
        invalidate();
    }

    /** Radius in pixels; 0 fills the view. */
    public void setRadius(int radius) {
        mRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = 0;
        for (PieChartData slice : mData) {
            total += slice.value;
        }
        // An empty list or a zero or negative sum draws nothing, which also keeps the sweep below
        // from dividing by zero.
        if (total <= 0) {
            return;
        }
        float maxRadius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // A set radius larger than the space available is cut down to fit.
        float radius = mRadius > 0 ? Math.min(mRadius, maxRadius) : maxRadius;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float start = -90;
        for (PieChartData slice : mData) {
            // For example, values 1, 1 and 2 give sweeps of 90, 90 and 180 degrees, covering -90
            // to 0, 0 to 90 and 90 to 270.
            float sweep = 360f * slice.value / total;
            mPaint.setColor(slice.color);
            canvas.drawArc(mOval, start, sweep, true, mPaint);
            start += sweep;
        }
    }
}
