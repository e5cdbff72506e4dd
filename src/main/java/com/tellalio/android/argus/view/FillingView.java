package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * Toolbar that paints a band of colour from its top edge down to a settable height (the whole toolbar by default).
 */
public class FillingView extends Toolbar {

    private final Paint mPaint = new Paint();
    private int mColorHeight = -1;

    {
        mPaint.setColor(0);
    }

    public FillingView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public FillingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public FillingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** Height in pixels of the coloured band; a negative value fills the whole toolbar. */
    public void setColorHeight(int height) {
        mColorHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = mColorHeight < 0 ? getHeight() : Math.min(mColorHeight, getHeight());
        if (height > 0 && mPaint.getAlpha() != 0) {
            canvas.drawRect(0, 0, getWidth(), height, mPaint);
        }
        super.onDraw(canvas);
    }
}
