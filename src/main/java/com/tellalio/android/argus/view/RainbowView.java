/*
 * Shows a heart-rate zone bar. Six zone captions are drawn at fixed fractions of the width. A top
 * and a bottom indicator drawable are placed at a horizontal position given by progress, from 0 to
 * 1. calculateProgress maps a bpm value into that range. updateIndicatorBounds moves the
 * indicators, and it runs both after that and when the size changes. onSizeChanged also sets the
 * text size from the height.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tellalio.android.argus.R;

import java.util.ArrayList;

public class RainbowView extends ImageView {

    /**
     * The indicator height is its width divided by this, so a 31-pixel-wide indicator is 22 pixels
     * tall.
     */
    static final float ASSET_RATIO = 1.375f; // 330:240

    private Drawable drawableTop, drawableBottom;
    private float progress;
    private Paint paint;
    private Rect bounds;
    /**
     * Drawn in list order on every onDraw.
     */
    private ArrayList<CaptionToDisplay> captions;

    public RainbowView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RainbowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RainbowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RainbowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setBackgroundResource(R.drawable.heart_rate_indicator_background);
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        bounds = new Rect();
        captions = new ArrayList<CaptionToDisplay>();
        // Each number is the fraction of the view width where that caption's center goes.
        captions.add(new CaptionToDisplay("REST", 0.064f));
        captions.add(new CaptionToDisplay("WARM UP", 0.242f));
        captions.add(new CaptionToDisplay("FAT BURN", 0.418f));
        captions.add(new CaptionToDisplay("CARDIO", 0.605f));
        captions.add(new CaptionToDisplay("XTREME", 0.782f));
        captions.add(new CaptionToDisplay("MAX", 0.932f));

        drawableTop = ResourcesCompat.getDrawable(context.getResources(), R.drawable.heart_rate_indicator_top, context.getTheme());
        drawableBottom = ResourcesCompat.getDrawable(context.getResources(), R.drawable.heart_rate_indicator_bottom, context.getTheme());

        // Starts centered. The indicator bounds are first set in onSizeChanged, once the view has
        // a size.
        progress = 0.5f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(CaptionToDisplay captionToDisplay : captions) {
            // The text is measured each draw, and half its width is subtracted so the caption is
            // centered on its fraction.
            paint.getTextBounds(captionToDisplay.text, 0, captionToDisplay.text.length(), bounds);
            // The baseline is (height + text height) / 2 - bottom, using integer division. At
            // height 140 with bounds from -28 to 6, this gives 174 / 2 - 6 = 81, so the glyphs
            // span 53 to 87, centered on 70.
            canvas.drawText(captionToDisplay.text, getWidth() * captionToDisplay.position - bounds.exactCenterX(), (getHeight() + bounds.height()) / 2 - bounds.bottom, paint);
        }

        // Drawn after the captions so the indicators sit on top of the text.
        drawableTop.draw(canvas);
        drawableBottom.draw(canvas);
    }

    /**
     * Recalculates progress from given age and bpm.
     * <p>
     * Maximum heart rate is obtained by subtracting given age from 220.
     * Then progress is calculated from linear interpolation between minimum and maximum heart rate.
     * </p>
     *
     * @param age the user's age
     * @param bpm the current heart rate
     */
    public void calculateProgress(int age, int bpm) {
        // At age 30, hrMax is 190. A bpm of 130 then gives (130 - 70) / (190 - 70) = 0.5.
        int hrMax = 220 - age;
        int hrMin = 70;

        progress = (float)(bpm - hrMin) / (hrMax - hrMin);

        // Clamps to the bar: 60 bpm gives a negative value and becomes 0, and anything above hrMax
        // becomes 1.
        if (progress < 0f) {
            progress = 0f;
        }

        if (progress > 1f) {
            progress = 1f;
        }

        updateIndicatorBounds();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // At a height of 140, the text size is 40.
        paint.setTextSize((float)(h / 3.5));

        updateIndicatorBounds();
    }

    private void updateIndicatorBounds() {
        int drawableSize = (int)(getHeight() / 4.5);
        // The indicator is centered on progress times the width. At width 600, progress 0.5 and
        // size 31, l is 284 and r is 315. At progress 0, half of it hangs off the left edge.
        int l = (int)(progress * getWidth() - drawableSize / 2d);
        int r = drawableSize + l;
        // Both drawables share the same horizontal span. The top one is pinned to the top edge and
        // the bottom one to the bottom edge.
        int h2 = (int)(drawableSize / ASSET_RATIO);
        drawableTop.setBounds(l, 0, r, h2);
        drawableBottom.setBounds(l, getHeight() - h2, r, getHeight());
    }

    /**
     * Pairs a caption's text with the fraction of the width where its center is drawn.
     */
    private class CaptionToDisplay {

        private String text;
        private float position;

        public CaptionToDisplay(String text, float position) {
            this.text = text;
            this.position = position;
        }
    }
}
