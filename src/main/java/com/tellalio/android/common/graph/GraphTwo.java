/*
 * A line-chart View that keeps a rolling history of up to maxPoints timestamped samples, newest at
 * index 0, and draws the recent part of it. addPoint shifts both arrays right by one, stores the
 * new sample with its time in seconds, and asks for a redraw. onDraw first calls calcMinMax to get
 * the vertical scale, then maps each point's age to x and its value to y inside the size that
 * onLayout stored. clear zeroes the history and the point count.
 */
package com.tellalio.android.common.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.common.Log;
import com.tellalio.android.common.util.Utils;

public class GraphTwo extends View
{
	/**
	 * Capacity of the history; the oldest point drops off the end on each addPoint.
	 */
	static final int maxPoints = 200;

	private Paint p = new Paint();

	Path chartPath = new Path();

	// draw range in seconds
	public double xrange = 4;

	/**
	 * Scaling window in seconds for calcMinMax; it copies xrange once at construction, so later
	 * changes to xrange do not change it.
	 */
	public double xMinMaxRange = xrange;
	
	private double width = 1;
	private double height = 1;

	public double xm = 0;
	public double xM = 100;

	public double ym = 0;
	public double yM = 100;

	/**
	 * Parallel arrays: xpoints holds times in seconds and ypoints holds values, with index 0 as
	 * the newest entry.
	 */
	public double[] xpoints = new double[maxPoints];
	public double[] ypoints = new double[maxPoints];

	// newest points are at position 0
	public int pos = maxPoints - 1;

	private void init()
	{
		p.setARGB(200, 255, 255, 255);
		p.setAntiAlias(false);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(Utils.getInstance(getContext()).dp2px(2));
	}

	public GraphTwo(Context context)
	{
		super(context);
		init();
	}

	public GraphTwo(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public GraphTwo(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void setLineWidth(int w)
	{
		p.setStrokeWidth(Utils.getInstance(getContext()).dp2px(w));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Newest timestamp, used as the reference for every point's age.
		double xstart = xpoints[0];

		// Must run first, because min and max feed every y mapping below.
		calcMinMax();

		chartPath.reset();
		
		// The newest point sits 2 px left of the right edge, e.g. a width of 300 gives x = 298.
		double lastX = (width-0-2);
		// Inverted y: min maps to the bottom and max to the top, e.g. height 100, min 60, max 80
		// and value 70 give y = 50.
		double lastY = (height-((ypoints[0]) - min) / (max-min)*height);
		if ((float) lastX == 0f || (float) lastY <= 0f)
		{
			Log.e("WTF");
			Log.e(String.format("lastX = %s =  %s - %s", lastX, width, 2));
			Log.e(String.format("lastY = %s = %s - (%s-%s)/(%s-%s)*%s", lastY, height, ypoints[0], min, max, min, height));
		}
		chartPath.moveTo((float) lastX, (float) lastY);
		for (int i = 1; i < maxPoints; i++)
		{
			double x = (xstart - xpoints[i]);
			// Age scaled into the view from the right edge, e.g. width 300 and xrange 4: an age of
			// 1 s gives 225 and an age of 4 s gives 0.
			x = (width-(width)*x/xrange);
			double y = (height-((ypoints[i]) - min) / (max-min)*height);
			// Only slots filled since the last clear are drawn, so zeroed slots never add
			// segments.
			if (i<pointCounter)
			chartPath.lineTo((float) x, (float) y);

			// The first point older than xrange is drawn before the loop stops, so the line
			// reaches the left edge.
			if (xstart - xpoints[i] > xrange)
				break;
		}
		canvas.drawPath(chartPath, p);
	}

	private Paint red;

	private void drawRed(Canvas c)
	{
		if (red == null)
		{
			red = new Paint();
			red.setColor(Color.RED);
		}
		c.drawRect(new Rect(0, 0, (int) width, (int) height), red);
	}

	void calcMinMax()
	{
		min = max = ypoints[0];
		double start = xpoints[0];
		for (int i = 0; i < maxPoints && i < pointCounter; i++)
		{
			if (ypoints[i] < min)
			{
				min = ypoints[i];
			}

			if (ypoints[i] > max)
			{
				max = ypoints[i];
			}

			// The first point outside the window still counts toward min and max before the loop
			// stops.
			if (start - xpoints[i] > xMinMaxRange)
			{
				break;
			}
		}
		// Flat data would make max - min zero in onDraw; e.g. all values 72 become 71.5 to 72.5,
		// which puts the line at mid-height.
		if (max == min)
		{
			min -= 0.5;
			max += 0.5;
		}
	}

	double min;
	double max;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		width = right - left;
		height = bottom - top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Counts every point added since clear and is not capped at maxPoints; it is compared with
	 * indexes to skip empty slots.
	 */
	private long pointCounter;
	final int repaintPeriode = 200;
	long lastInvalidation = 0;

	public void addPoint(long timestamp, double sample)
	{
		pointCounter++;

		// Shifting by one frees index 0 and drops the entry at the last index.
		System.arraycopy(xpoints, 0, xpoints, 1, xpoints.length - 1);
		System.arraycopy(ypoints, 0, ypoints, 1, ypoints.length - 1);

		ypoints[0] = sample;
		// Milliseconds become seconds so that ages match xrange, e.g. 1500 ms becomes 1.5.
		xpoints[0] = timestamp / 1000d;
		invalidate();
	}

	public void clear()
	{
		Log.e("clear()");
		for (int i = 0; i < maxPoints; i++)
		{
			ypoints[i]= 0;
			xpoints[i] =0;
		}
		pointCounter =0;
		
		
	}
}
