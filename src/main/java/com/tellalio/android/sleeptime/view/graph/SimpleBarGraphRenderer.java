package com.tellalio.android.sleeptime.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.storage.Measurement;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Completely draws and manages all the SimpleBarGraph
 * 
 */
public class SimpleBarGraphRenderer implements GraphView.GraphRenderer {
	/**
	 * Range values from SimpleBarGraphDataPoint.parse, set by setMeasurements.
	 */
	private int[] vals;
	private int wDays;
	private int startPos;
	private int hRes = 7;
	private float wColumn;
	private float xPos;
	private int prevDayInYear;
	/**
	 * Empty columns before the first point on the first page, counted when page 0 is drawn.
	 */
	private int emptyColumns;
	private boolean resolutionChanged = false;

	private Bitmap legend;

	private Paint bgPaint;
	private Paint linePaint;
	private Paint textPaint;
	private Paint textPaintWhite;
	private Paint columnPaint;
	private Paint legendPaint;

	private Context contenxt;

	private String days[] = { "S", "M", "T", "W", "T", "F", "S" };
	private ArrayList<SimpleBarGraphDataPoint> points = new ArrayList<SimpleBarGraphDataPoint>();
	private SimpleBarGraphDataPoint point;

	public SimpleBarGraphRenderer(Context context) {
		contenxt = context;
		textPaint = new Paint();
		textPaint.setTextSize(20);
		textPaint.setColor(Color.parseColor("#adadad"));
		textPaint.setFakeBoldText(true);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);

		textPaintWhite = new Paint(textPaint);
		textPaintWhite.setColor(Color.WHITE);

		linePaint = new Paint();
		linePaint.setStrokeWidth(2);
		linePaint.setColor(Color.WHITE);

		bgPaint = new Paint();
		bgPaint.setColor(Color.BLACK);

	}

	/**
	 * Render the simple bar graph here.
	 */
	@Override
	public void onDraw(Canvas canvas, long currentPosition, int width,
			int height) {

		// Clear the background.
		canvas.drawRect(0, 0, width, height, bgPaint);

		// The amount of *full* columns to draw.
		wDays = hRes;

		// The number of pixels available for each column.
		wColumn = (float) width / (float) wDays;
		// The starting x position, advanced by one column per day.
		xPos = -(wColumn / 2f);
		// Index of the first point on this page: the first page holds the points that fit after its
		// empty columns, so page 2 with hRes 7 and two empty columns starts at point 12.
		startPos = (int) (hRes * currentPosition) - (currentPosition > 0 ? emptyColumns : 0);
		if (columnPaint == null) {
			columnPaint = new Paint();
			columnPaint.setColor(contenxt.getResources()
					.getColor(R.color.ics_blue));
			columnPaint.setStrokeWidth((int) (wColumn * 0.5));
		}

		if (resolutionChanged) {
			// The paint is created only once, so the bar width has to be recomputed after the
			// resolution changes.
			columnPaint.setStrokeWidth((int) (wColumn * 0.5));
			resolutionChanged = false;
		}

		if (startPos < points.size()) {

			// For keeping flow.
			prevDayInYear = points.get(startPos).dayInYear - 1;
			// On the first page the start moves back to Monday for a week view, or to day 1 for a
			// month view, leaving empty columns before the first point.
			if (currentPosition == 0) {
				emptyColumns = 0;
				// Modulate the day position depending on the start index.
				if (hRes == 7) {
					int day = points.get(0).dayInWeek;
					// Default was sunday, prevent offset.
					while (day > Calendar.MONDAY) {
						day--;
						prevDayInYear--;
						emptyColumns++;
					}
				} else if (hRes == 31) {
					int day = points.get(0).dayInMonth;
					// Reduce until we reach the first day, lowering the start
					// position in case of calendar day stuff.
					while (day != 1) {
						day--;
						prevDayInYear--;
						emptyColumns++;
					}
				}
			}

			for (int i = 0; i < hRes - (currentPosition == 0 ? emptyColumns : 0); i++) {
				if (startPos + i < points.size()) {
					point = points.get(startPos + i);

					while (prevDayInYear != point.dayInYear) {
						// This adds empty columns if the duration was 0.
						xPos += wColumn;
						// Wraps past the previous point's year length back to day 1.
						if (i > 0
								&& prevDayInYear == points.get(startPos + i - 1).daysInYear) {
							prevDayInYear = 0;
						}
						prevDayInYear++;

					}

					// Draw column and text.
					int yStart = (int) (height * 0.85);
					// Bars scale to the longest duration: yStart 340 with a max of 480 and a
					// duration of 240 gives 170 px.
					float blockHeight = (float) yStart / (float) vals[1] * point.duration;
					canvas.drawLine(xPos, yStart, xPos, yStart - blockHeight,
							columnPaint);
					canvas.drawLine(0, yStart + 15, width, yStart + 15,
							linePaint);
					// DAY_OF_WEEK is 1 for Sunday, hence the -1; Sunday is drawn in white.
					canvas.drawText(days[point.dayInWeek - 1], xPos, yStart
							+ 30 + textPaint.getTextSize(),
							point.dayInWeek == 1 ? textPaintWhite : textPaint);
				}
			}
		}

	}

	@Override
	public boolean hasNext(long currentPosition) {
		// Page 1 with 14 points: 2 * 7 < 14 is false, so there is no next page; after two empty
		// columns on the first page, 2 * 7 - 2 < 14 is true.
		return ((currentPosition + 1) * hRes - emptyColumns < points.size());
	}

	/**
	 * Sets the number of days shown per page.
	 * 
	 * @param horizontalResolution
	 */
	@Override
	public void setHorizontalResolution(int horizontalResolution) {
		hRes = horizontalResolution;
		resolutionChanged = true;
	}

	@Override
	public int getHorizontalResolution() {
		return hRes;
	}

	public void setMeasurements(ArrayList<Measurement> measurements) {
		vals = SimpleBarGraphDataPoint.parse(points, measurements);
	}

	@Override
	public Bitmap generateLegend(long currentPosition, int width, int height) {
		// The legend is built once and reused for any later size, and it stays null until width
		// and height are positive.
		if (legend == null) {
			if (width > 0 && height > 0) {
				legend = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas stageCanvas = new Canvas(legend);

				// Draw y axis
				int yStart = (int) (height * 0.85);
				stageCanvas.drawLine((int) (width * 0.9), 0,
						(int) (width * 0.9), height, linePaint);
				// Draw x axis
				stageCanvas.drawLine(0, yStart + 15, width, yStart + 15,
						linePaint);

				stageCanvas.save();
				// Rotated so the label runs vertically; x = -(height / 2) centres it along the
				// height.
				stageCanvas.rotate(-90);
				legendPaint = new Paint();
				legendPaint.setTextSize((int) (width * 0.5));
				legendPaint.setColor(Color.WHITE);
				legendPaint.setTextAlign(Paint.Align.CENTER);
				legendPaint.setAntiAlias(true);
				stageCanvas.drawText("Sleep Duration", -(height / 2),
						(int) (width * 0.7), legendPaint);
				stageCanvas.restore();
			}
		}
		return legend;
	}

}
