/*
 * Draws a white rounded rectangle that casts a shadow, then draws the image clipped to the same
 * rounded rectangle on top. Corner and shadow radii are converted from dp once at construction.
 * onSizeChanged insets the rectangle to leave room for the shadow and rebuilds the clip path that
 * onDraw uses.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView drawn as a rounded rectangle over a soft drop shadow.
 */
public class RoundedImageViewWithShadow extends AppCompatImageView {

    private static final float CORNER_RADIUS_DP = 6;
    private static final float SHADOW_RADIUS_DP = 4;

    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();
    private final RectF mRect = new RectF();
    private float mCornerRadius;
    private float mShadowRadius;

    public RoundedImageViewWithShadow(Context context) {
        super(context);
        init();
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mCornerRadius = CORNER_RADIUS_DP * density;
        mShadowRadius = SHADOW_RADIUS_DP * density;
        mShadowPaint.setColor(Color.WHITE);
        // The shadow is shifted down by half its blur radius and drawn in black at alpha 0x66,
        // about 40%.
        mShadowPaint.setShadowLayer(mShadowRadius, 0, mShadowRadius / 2, 0x66000000);
        // The view is given a software layer, so the shadow layer is rendered in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The insets leave room for the shadow: the blur radius at left and right, half of it at
        // the top, and 1.5 times at the bottom because the shadow sits half a radius lower. For
        // example, at density 2 the shadow radius is 8 px, so a 200×100 view gives the rectangle
        // (8, 4, 192, 88).
        mRect.set(mShadowRadius, mShadowRadius / 2, w - mShadowRadius, h - mShadowRadius * 1.5f);
        mClip.reset();
        mClip.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This white fill under the image is what casts the shadow, so transparent parts of the
        // image show white.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mShadowPaint);
        int saveCount = canvas.save();
        // Clipping with the same rectangle and radii makes the image's corners match the shadow
        // shape.
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
