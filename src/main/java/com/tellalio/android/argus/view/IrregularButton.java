/*
 * Accepts a gesture only when its first press lands on a non-transparent pixel of the background,
 * so touches on transparent areas fall through to views beneath. isInShape renders the background
 * once into an alpha-only bitmap and reuses it. onSizeChanged discards that bitmap so it is
 * rebuilt at the new size.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button whose touchable area is the opaque part of its background, so odd-shaped buttons can overlap.
 */
public class IrregularButton extends AppCompatTextView {

    /**
     * Alpha-only copy of the background at the current size; it is null until the first in-bounds
     * press, and again after a resize.
     */
    private Bitmap mHitMask;

    public IrregularButton(Context context) {
        super(context);
        setClickable(true);
    }

    public IrregularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public IrregularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHitMask = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is tested. Returning false there means the view does not take the
        // gesture, so its later moves and ups never arrive. An accepted gesture keeps working even
        // if the finger leaves the shape.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isInShape((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    private boolean isInShape(int x, int y) {
        Drawable background = getBackground();
        // With no background, every press counts as inside. With a background, a press outside the
        // view's bounds counts as outside, which also keeps getPixel within the bitmap.
        if (background == null || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return background == null;
        }
        if (mHitMask == null) {
            mHitMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ALPHA_8);
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(new Canvas(mHitMask));
        }
        // getPixel returns ARGB. Shifting right by 24 keeps only the alpha byte, so any alpha
        // above 0 counts as a hit.
        return (mHitMask.getPixel(x, y) >>> 24) != 0;
    }
}
