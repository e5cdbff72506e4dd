/*
 * Draws segment markers on top of the circular progress bar that the superclass draws. setSegments
 * stores a list of angles in degrees. Each onDraw pass first lets the superclass draw, then walks
 * a copy of that list. For each angle it finds a point on a circle of half the progress width and
 * fills a small circle there. Every segment except the last also gets a 180-degree arc stroke, and
 * all of these use the blank-progress color.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/*
    Circular progress bar with segments.
 */
public class CircleProgressSegmented extends CircleProgress implements SegmentedProgressView<Integer> {

    /**
     * Segment angles in degrees, in the order given to setSegments, which also sets the drawing
     * order and decides which one counts as last.
     */
    private final List<Integer> mSegments = new ArrayList<>();
    /**
     * Kept from the constructor so onDraw and drawCircle can resolve the blank-progress color
     * resource.
     */
    private Context mContext;

    public CircleProgressSegmented(Context context) {
        super(context);
        mContext = context;
    }

    public CircleProgressSegmented(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CircleProgressSegmented(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public CircleProgressSegmented(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    public TextView getUpperText() {
        return upperTextView;
    }

    @Override
    public TextView getLowerText() {
        return lowerTextView;
    }

    /*
        Accepts segment angles in degrees.
     */
    @Override
    public synchronized void setSegments(Integer... angles) {
        // Replaces any earlier segments, so calling with no arguments removes them all. The new
        // set shows on the next draw, because this method does not request one.
        mSegments.clear();
        for (int angle : angles) {
            mSegments.add(angle);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Although named radius, this holds the progress width. The stroke is one eighth of it, so
        // a width of 40 gives a 5-pixel stroke.
        final float radius = getProgressWidth();
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(radius / 8f);
        paint.setColor(ContextCompat.getColor(mContext, blankProgressColor));

        int i = 0;
        // For an empty list this is -1, and the loop below does not run.
        final int last = mSegments.size()-1;
        // Iterates a copy of the segment list rather than the list itself.
        for (int segment : new ArrayList<>(mSegments)) {
            drawSegment(canvas, radius, segment, paint, i == last);
            i++;
        }
    }

    private void drawSegment(Canvas canvas, float bigRadius, int angle, Paint paint, boolean isLast) {
        final RectF circleRect = getRectangle(bigRadius / 2f);
        // The normalized angle both places the marker and starts its arc, so each marker's arc
        // begins at its own angle.
        final float angleNormalized = CircleProgressMath.normalizeAngle(angle);
        final Point segmentPositionCircle = CircleProgressMath.onCircumference(circleRect, angleNormalized);
        // The marker square is sized from 1.1 times the progress width.
        final float radiusDueScale = bigRadius * 1.1f;
        final RectF circle = CircleProgressMath.squareOfSize(segmentPositionCircle, radiusDueScale);
        // The last segment gets only the filled circle, with no arc.
        if (!isLast) {
            canvas.drawArc(circle, angleNormalized, 180f, false, paint);
        }
        drawCircle(canvas, circle);
    }

    /*
        Draws the filled circle of a segment
     */
    private void drawCircle(Canvas canvas, RectF circle) {
        final Paint littleSegmentCircle = new Paint();
        littleSegmentCircle.setColor(ContextCompat.getColor(mContext, blankProgressColor));
        littleSegmentCircle.setAntiAlias(true);
        // Inset by 3 pixels from the square's half-width: a 44-pixel square gives a radius of 19.
        final float littleRadius = (circle.width() / 2f) - 3f;
        canvas.drawCircle(circle.centerX(), circle.centerY(), littleRadius, littleSegmentCircle);
    }

}
