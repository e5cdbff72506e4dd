/*
 * Custom RelativeLayout that inflates two text views and draws a ring behind them. The ring is a
 * full circle in the blank colour with an arc on top, stroked with a sweep gradient, whose sweep
 * is the progress percent of 360 degrees. setProgress redraws at once. animateTo steps progress
 * one unit every ANIMATION_STEP_MILLIS on a Handler bound to the creating thread's looper. Both
 * the stroke width and the drawing rectangle derive from the view's width and mThicknessFraction.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;

/**
 * Draws a progress bar with a SweepGradient brush on an arc that starts on 12 o'clock.
 * Progress value can be adjusted by {@link #setProgress(float)}.
 */

public class CircleProgress extends RelativeLayout {

    private static final int DEFAULT_THICKNESS_FRACTION = 25;
    private static final int DEFAULT_FROM_COLOR = Color.BLUE;
    private static final int DEFAULT_TO_COLOR = Color.RED;
    /**
     * This is a colour resource id, not a colour value; onDraw resolves it with
     * ContextCompat.getColor, and the setter likewise takes an id.
     */
    private static final int DEFAULT_BLANK_PROGRESS_COLOR = R.color.progress_circumference_blank;
    private static final int ANIMATION_STEP_MILLIS = 13;
    public TextView upperTextView;
    public TextView lowerTextView;
    private int colorFrom = DEFAULT_FROM_COLOR;
    protected int colorTo = DEFAULT_TO_COLOR;
    protected int blankProgressColor = DEFAULT_BLANK_PROGRESS_COLOR;
    private float progress;
    /**
     * Stroke width is the view width divided by this value; the default 25 on a 500 px wide view
     * gives a 20 px ring.
     */
    int mThicknessFraction = DEFAULT_THICKNESS_FRACTION;
    private Handler mHandler;
    private Context mContext;


    public CircleProgress(Context context) {
        super(context);
        mContext = context;
        init(context, null, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.insights_progress, this, true);
        upperTextView = (TextView) findViewById(R.id.upper_textview);
        lowerTextView = (TextView) findViewById(R.id.lower_textview);
        // The handler uses the looper of the thread that creates the view, so animation steps run
        // on that thread.
        mHandler = new Handler(Looper.myLooper());
        // Layout groups skip onDraw by default; clearing this flag makes the ring draw.
        setWillNotDraw(false);
        progress = 0.0f;
        // Indexes 0 and 1 are the gradient colours, 2 and 3 the upper and lower text sizes, and 4
        // the thickness fraction.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyleAttr, 0);
        colorFrom = typedArray.getColor(0, DEFAULT_FROM_COLOR);
        colorTo = typedArray.getColor(1, DEFAULT_TO_COLOR);
        int upperTextViewSize;
        // Default text sizes are 24sp and 16sp converted to pixels. They are applied below as
        // pixel sizes so they are not scaled a second time.
        upperTextViewSize = typedArray.getDimensionPixelOffset(2, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 24, context.getResources().getDisplayMetrics()));
        int lowerTextViewSize;
        lowerTextViewSize = typedArray.getDimensionPixelOffset(3, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));
        mThicknessFraction = typedArray.getInt(4, DEFAULT_THICKNESS_FRACTION);
        upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextViewSize);
        lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewSize);
        typedArray.recycle();
    }

    /**
     * Sets the progress value for this progress bar
     *
     * @param progress float representing the progress in percent
     */

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setColorFrom(int colorFrom) {
        // The colour setters do not invalidate, so new colours appear on the next draw.
        this.colorFrom = colorFrom;
    }

    public void setColorTo(int colorTo) {
        this.colorTo = colorTo;
    }

    public void setBlankProgressColor(@ColorRes int blankProgressColor) {
        this.blankProgressColor = blankProgressColor;
    }

    /**
     * Animates from the current progress to the desired value, one unit per step
     *
     * @param setProgressCommand target progress in percent
     */
    public void animateTo(final float setProgressCommand) {
        // Dropping all pending callbacks means only the latest animation runs, so a new target
        // replaces an old one midway.
        mHandler.removeCallbacksAndMessages(null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float progress = getProgress();
                // moveValueCloser returns the exact target once within 1, so the equality test
                // below ends the loop. From 0 to 2.5 the steps are 1, 2, 2.5, then a final tick
                // finds 2.5 and posts nothing. Going from 0 to 50 takes about 650 ms.
                progress = moveValueCloser(progress, setProgressCommand);

                if (getProgress() != setProgressCommand) {
                    setProgress(progress);

                    mHandler.postDelayed(this, ANIMATION_STEP_MILLIS);
                } // if
            } // run
        }, ANIMATION_STEP_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float progressWidth = getProgressWidth();
        // Half the stroke width is used to inset the arc rectangle, because a stroke is centred on
        // its path.
        final float halfProgressWidth = progressWidth / 2;

        // start with a blank background:

        Paint blankProgressPaint = new Paint();
        blankProgressPaint.setAntiAlias(true);
        blankProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        blankProgressPaint.setStyle(Paint.Style.STROKE);
        blankProgressPaint.setStrokeWidth(progressWidth);
        blankProgressPaint.setColor(ContextCompat.getColor(mContext, blankProgressColor));

        RectF rect = getRectangle(halfProgressWidth);

        // multicolor sweep gradient:

        int[] availableColors = {colorFrom, colorTo, colorFrom};
        // Positions 0, 1, 1 run colorFrom to colorTo over the full circle; the trailing colorFrom
        // sits at the same end position.
        float[] gradientBounds = {0.0f, 1.0f, 1.0f};

        SweepGradient shader = new SweepGradient(
                getWidth() / 2, getHeight() / 2,
                availableColors,
                gradientBounds);

        // rotate the gradient so that it starts at twelve o'clock:

        Matrix rotate = new Matrix();
        rotate.preRotate(-90.0f, getWidth() / 2, getHeight() / 2);
        shader.setLocalMatrix(rotate);

        Paint progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setShader(shader);

        // Both arcs share the rectangle and the start angle. A progress of 25 gives a 90 degree
        // sweep.
        canvas.drawArc(rect, CircleProgressMath.TWELVE_O_CLOCK, 360, false, blankProgressPaint);
        canvas.drawArc(rect, CircleProgressMath.TWELVE_O_CLOCK, progress * 360 / 100, false, progressPaint);
    }

    //Override to draw virtual rect in center with inset padding around it that is half width of progress line
    @NonNull
    protected RectF getRectangle(float halfProgressStrokeWidth) {
        // Insetting by half the stroke keeps the ring inside the view: a 500 by 500 view with a 20
        // px stroke gives 10, 10, 490, 490.
        RectF rect = new RectF();
        rect.set(halfProgressStrokeWidth,
                halfProgressStrokeWidth,
                getWidth() - halfProgressStrokeWidth,
                getHeight() - halfProgressStrokeWidth);
        return rect;
    }

    protected final float getProgressWidth() {
        // Only the width is used, so on a non-square view the thickness follows the width.
        return ((float) getWidth()) / mThicknessFraction;
    }

    /**
     * @param progress target progress in percent
     * @param delay    in milliseconds before the animation starts
     */

    public void animateTo(final float progress, int delay) {
        // The delayed start is posted on its own Handler, so mHandler.removeCallbacksAndMessages
        // does not cancel it. When it fires, it cancels any running animation and starts its own.
        Handler currentThreadHandler = new Handler(Looper.myLooper());
        currentThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTo(progress);
            }
        }, delay);
    }

    public TextView getUpperText() {
        return upperTextView;
    }

    public TextView getLowerText() {
        return lowerTextView;
    }

    private float moveValueCloser(float from, float to) {
        float difference = to - from;

        // Within 1 of the target the exact target is returned; otherwise the value moves one unit
        // toward it. From 3 toward 0.4 this gives 2, then 1, then 0.4.
        if (Math.abs(difference) < 1.0f) return to;

        from += Math.signum(difference);

        return from;
    }

}
