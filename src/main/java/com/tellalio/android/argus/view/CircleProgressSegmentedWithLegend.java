/*
 * A segmented circle progress that also draws one text label per segment on an oval inside the
 * ring. The angles given to setSegments are kept alongside the labels from setLegend, and both are
 * matched by index. After the parent has drawn, onDraw places each non-null label centred at its
 * segment's starting angle.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Segmented circle progress that writes a label inside the ring next to each segment's start.
 */
public class CircleProgressSegmentedWithLegend extends CircleProgressSegmented {

    private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept so onDraw can read the start angles; the parent receives the same values.
     */
    private Integer[] mSegmentAngles = new Integer[0];
    private CharSequence[] mLegend = new CharSequence[0];

    public CircleProgressSegmentedWithLegend(Context context) {
        super(context);
        init();
    }

    public CircleProgressSegmentedWithLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleProgressSegmentedWithLegend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLegendPaint.setTextAlign(Paint.Align.CENTER);
        mLegendPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    @Override
    public synchronized void setSegments(Integer... angles) {
        super.setSegments(angles);
        // Copies the varargs array so that later changes to the caller's array do not move the
        // labels.
        mSegmentAngles = angles.clone();
    }

    /** Labels of the segments, in the order of the angles given to setSegments. */
    public void setLegend(CharSequence... labels) {
        // Copies the labels and redraws. Labels beyond the number of segments are never drawn.
        mLegend = labels.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The label colour is read from the upper text on every draw, so it follows that view.
        mLegendPaint.setColor(getUpperText().getCurrentTextColor());
        float stroke = getProgressWidth();
        // Labels sit on the oval inscribed in the rectangle obtained with 2.5 stroke widths.
        RectF inner = getRectangle(stroke * 2.5f);
        // Stops at the shorter of the two arrays and skips null labels.
        for (int i = 0; i < mSegmentAngles.length && i < mLegend.length; i++) {
            if (mLegend[i] == null) {
                continue;
            }
            // The angles count clockwise from twelve o'clock. normalizeAngle turns 90 into canvas
            // angle 0, which is three o'clock.
            Point point = CircleProgressMath.onCircumference(inner, CircleProgressMath.normalizeAngle(mSegmentAngles[i]));
            String label = mLegend[i].toString();
            // Ascent is negative, so subtracting half of ascent+descent moves the baseline down
            // until the text is vertically centred on the point. With ascent -20 and descent 5, y
            // moves down by 7.5.
            canvas.drawText(label, point.x, point.y - (mLegendPaint.ascent() + mLegendPaint.descent()) / 2f, mLegendPaint);
        }
    }
}
