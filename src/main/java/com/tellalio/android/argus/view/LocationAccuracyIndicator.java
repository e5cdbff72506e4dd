/*
 * Shows GPS accuracy as four rising bars. onLocationAccuracyChanged turns an accuracy radius into
 * a count of lit bars and asks for a redraw only when that count changes. onDraw paints every bar,
 * lit ones solid white and the rest faint.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Signal-strength bars for the GPS fix: four bars at 10 m accuracy or better, none beyond 100 m.
 */
public class LocationAccuracyIndicator extends View {

    /**
     * Each limit the accuracy is at or under lights one bar. For example, 30 m meets 100 and 50
     * but not 25 or 10, giving 2 bars.
     */
    private static final float[] BAR_LIMITS_METERS = {100f, 50f, 25f, 10f};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBars;

    public LocationAccuracyIndicator(Context context) {
        super(context);
    }

    public LocationAccuracyIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationAccuracyIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** @param accuracy radius of the fix in metres; 0 or less means no fix */
    public void onLocationAccuracyChanged(float accuracy) {
        int bars = 0;
        if (accuracy > 0) {
            for (float limit : BAR_LIMITS_METERS) {
                if (accuracy <= limit) {
                    bars++;
                }
            }
        }
        // Skipping unchanged counts avoids a redraw on every location update that would look the
        // same.
        if (bars != mBars) {
            mBars = bars;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = BAR_LIMITS_METERS.length;
        // The content width is split into one slot per limit. Each bar fills the middle 70% of its
        // slot, leaving 15% on either side.
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            // Unlit bars are white at alpha 0x4D, about 30%.
            mPaint.setColor(i < mBars ? Color.WHITE : 0x4DFFFFFF);
            float left = getPaddingLeft() + i * slot + slot * 0.15f;
            // Bar i starts (count-1-i)/count of the way down. With 4 bars the heights are 1/4,
            // 2/4, 3/4 and all of the content height, from left to right.
            float top = getPaddingTop() + height * (count - 1 - i) / count;
            canvas.drawRect(left, top, left + slot * 0.7f, getPaddingTop() + height, mPaint);
        }
    }
}
