package com.tellalio.android.sleeptime.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Draws one red bar per day. The bitmap is built on a background thread and drawn on a later pass.
 */
public class BarGraph extends View {

	private int width, height;
	private volatile boolean renderingComplete = false, loadingComplete=false;
	private Bitmap graphWeekly;	
	private int[] vals;
	private int hRes = 7;
	private ArrayList<BarGraphDataPoint> points = new ArrayList<BarGraph.BarGraphDataPoint>();

	public BarGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarGraph(Context context) {
		super(context);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		width = (right - left);
		height = (bottom - top);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(points!=null && points.size()>0){
			// Set by setMeasurements or setHorizontalResolution and cleared here before the thread
			// starts. The thread sets renderingComplete and calls postInvalidate to get the bitmap drawn.
			if (loadingComplete){
				loadingComplete = false;
				renderingComplete = false;
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						generateGraph();
						renderingComplete = true;
						postInvalidate();
					}
				});
				t.start();				
			}
			
			if (renderingComplete){	
				Paint weeklyPaint = new Paint();
				weeklyPaint.setDither(true);
				canvas.drawBitmap(graphWeekly, 0, 0, weeklyPaint);
				// The bitmap stays on the canvas for later draws until a new render starts.
			}
		}
	}

	private void generateGraph() {
		int wDays = hRes; // Number of days (columns) that fit across the view width
		// With width 700 and hRes 7, each column is 100 px.
		int wColumn = width / wDays; // The width of every graph bar
		int wPoints;
		if (points.size() > 50) {
			wPoints = 50; // Maximum of 50 points (days) at a time
		} else {
			wPoints = points.size();
		}
		// At most 50 columns wide, for example 100 × 50 = 5000 px.
		graphWeekly = Bitmap.createBitmap(wColumn * wPoints, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(graphWeekly);
		Paint columnPaint = new Paint();
		columnPaint.setColor(Color.RED);
		columnPaint.setStrokeWidth((int)(wColumn*.5));
		long xPos = wColumn / 2;
		// Starts at the first point's day, so the first bar sits in the first column. With wColumn
		// 100, it is centred at x 50.
		int prevDayInYear = points.get(0).dayInYear, colCount=0;
		for (BarGraphDataPoint point : points) {
			// A new year starts its day count again; its first day follows the previous day.
			if (point.dayInYear < prevDayInYear) prevDayInYear = point.dayInYear-1;
			// Missing days move x one column each.
			for(;prevDayInYear!=point.dayInYear; prevDayInYear++) xPos += wColumn;
			// Height is scaled by vals[1] (durationMax), so the longest duration reaches the top.
			canvas.drawLine(
					xPos, height, 
					xPos, height-((float)height/vals[1])*point.duration, 
					columnPaint);
			if (++colCount>wPoints) return;
		}
	}

	public void setHorizontalResolution(int resolution) {
		hRes = resolution;
		loadingComplete = true;
		renderingComplete = false;
		invalidate();
	}

	/**
	 * Points are appended to the existing list. This method does not invalidate; a later draw
	 * starts the render.
	 */
	public void setMeasurements(ArrayList<Measurement> measurements){
		vals = BarGraphDataPoint.parse(points, measurements);
		loadingComplete = true;
	}
	
	public static class BarGraphDataPoint{		
		/**
		 * Groups measurements by calendar day into points and returns {durationMin, durationMax,
		 * qualityMin, qualityMax}. Input is expected in ascending date order.
		 */
		public static int[] parse(ArrayList<BarGraphDataPoint> points, ArrayList<Measurement> measurements){
			int lastDayInYear = -1;
			Calendar c = Calendar.getInstance();
			BarGraphDataPoint p = new BarGraphDataPoint();
			if (points == null) points = new ArrayList<BarGraphDataPoint>();
			int
				durationMin  = Integer.MAX_VALUE, durationMax  = 0,
				qualityMin   = 0,   qualityMax   = 0;
			
			for (Measurement m : measurements) {
				c.setTimeInMillis(m.getDateCreated());
				// Moves the time by the measurement's offset less the device's, so day fields
				// reflect the time zone where it was recorded.
				c.add(Calendar.MILLISECOND, (int) m.getTimezone() - c.get(Calendar.ZONE_OFFSET));
				if (c.get(Calendar.DAY_OF_YEAR) != lastDayInYear) {
					if (lastDayInYear != -1){
						int currentDayOfYear = c.get(Calendar.DAY_OF_YEAR);
						// Quality becomes the average over the day's measurements.
						p.quality /= p.measurementCount;
						
						if (p.quality>qualityMax) qualityMax = p.quality;
						if (p.quality<qualityMin) qualityMin = p.quality;
						if (p.duration>durationMax) durationMax = p.duration;
						if (p.duration<durationMin) durationMin = p.duration;
						
						points.add(p);
						// fill days without measurements with empty columns
						while (lastDayInYear<currentDayOfYear-1){
							BarGraphDataPoint tmpP = new BarGraphDataPoint();
							Calendar calTmp = Calendar.getInstance();
							calTmp.setTimeInMillis(c.getTimeInMillis());
							calTmp.set(Calendar.DAY_OF_YEAR, lastDayInYear+1);
							tmpP.dayInMonth = calTmp.get(Calendar.DAY_OF_MONTH);
							tmpP.dayInYear = calTmp.get(Calendar.DAY_OF_YEAR);
							tmpP.week = calTmp.get(Calendar.WEEK_OF_YEAR);
							tmpP.month = calTmp.get(Calendar.MONTH);
							tmpP.year = calTmp.get(Calendar.YEAR);
							tmpP.duration = 0;
							tmpP.measurementCount = 0;
							tmpP.quality = 0;
							
							points.add(tmpP);
							lastDayInYear++;
							Log.e("BarGraph", "Added empty column!");
						}
						
					}
					lastDayInYear = c.get(Calendar.DAY_OF_YEAR);
					p = new BarGraphDataPoint();
				}
				p .duration+= m.getSleepTime();
				p.quality += m.getQuality();					
				// At most 10 measurements fit per day.
				p.bedTime[p.measurementCount] = m.getDateCreated();
				if (p.measurementCount == 0) {
					p.year = c.get(Calendar.YEAR);
					p.month = c.get(Calendar.MONTH);
					p.week = c.get(Calendar.WEEK_OF_YEAR);
					p.dayInMonth = c.get(Calendar.DAY_OF_MONTH);
					p.dayInYear = c.get(Calendar.DAY_OF_YEAR);
				}
				p.measurementCount++;					
			}
			
			if (lastDayInYear != -1){
				p.quality /= p.measurementCount;
				if (p.quality>qualityMax) qualityMax = p.quality;
				if (p.quality<qualityMin) qualityMin = p.quality;
				if (p.duration>durationMax) durationMax = p.duration;
				if (p.duration<durationMin) durationMin = p.duration;
				points.add(p);
			}
			
			return new int[]{durationMin, durationMax, qualityMin, qualityMax};
		}
		
		public int duration, quality, dayInMonth, month, year, dayInYear, week, measurementCount;
		public long[] bedTime = new long[10];		
	}
}
