/*
 * Clips the image to a hexagon that is rebuilt whenever the view's size changes. onSizeChanged
 * computes the six corners into a shared path, and onDraw clips to that path only while the
 * superclass draws the image.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView whose picture is cut to a hexagon with flat left and right sides.
 */
public class HexImageView extends AppCompatImageView {

    private final Path mHexagon = new Path();

    public HexImageView(Context context) {
        super(context);
    }

    public HexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HexImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the largest radius that fits. A hexagon of circumradius r is r·√3 wide between its
        // flat sides and 2r tall between its points. For example, a 120×200 view gives min(69.3,
        // 100) ≈ 69.3.
        float radius = Math.min(w / (float) Math.sqrt(3), h / 2f);
        float cx = w / 2f;
        float cy = h / 2f;
        mHexagon.reset();
        for (int i = 0; i < 6; i++) {
            // Starting at -90° puts the first corner straight above the centre. Steps of 60° then
            // give points at top and bottom and vertical edges at left and right.
            double angle = Math.toRadians(60 * i - 90);
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (i == 0) {
                mHexagon.moveTo(x, y);
            } else {
                mHexagon.lineTo(x, y);
            }
        }
        mHexagon.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // Saving first and restoring to that count confines the clip to the image draw, so nothing
        // drawn after onDraw returns is clipped.
        canvas.clipPath(mHexagon);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
