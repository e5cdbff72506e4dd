package com.tellalio.android.sleeptime.view.graph;

import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The data point with all the DB data parsed and filtered.
 * 
 */
public class SimpleBarGraphDataPoint {

	/**
	 * Sum of the day's measurement qualities while parsing, turned into their average once the day
	 * is closed.
	 */
	public int quality;
	public int duration;
	public int measurementCount;
	public long[] bedTime;
	public int week;
	public int dayInWeek;
	public int dayInMonth;
	public int dayInYear;
	public int month;
	public int year;
	public int daysInYear;

	public SimpleBarGraphDataPoint() {
		// Room for at most ten measurements per day, because parse indexes this array by
		// measurementCount.
		bedTime = new long[10];
	}

	public static int[] parse(ArrayList<SimpleBarGraphDataPoint> points,
			ArrayList<Measurement> measurements) {
		int dayAdded = -1;
		Calendar cal = Calendar.getInstance();
		SimpleBarGraphDataPoint point = new SimpleBarGraphDataPoint();

		if (points == null)
			points = new ArrayList<SimpleBarGraphDataPoint>();

		int minDur = Integer.MAX_VALUE;
		int maxDur = 0;

		int minQua = 0;
		int maxQua = 0;

		for (Measurement m : measurements) {

			cal.setTimeInMillis(m.getDateCreated());
			// The stored timezone is the raw zone offset in milliseconds; the time moves by its
			// difference to the device's, so the day fields read below are those of that zone.
			cal.add(Calendar.MILLISECOND, (int) m.getTimezone() - cal.get(Calendar.ZONE_OFFSET));

			if (cal.get(Calendar.DAY_OF_YEAR) != dayAdded) {
				if (dayAdded != -1) {
					points.add(point);
					// Generate empty columns for days with no measurements
					int dayBefore = cal.get(Calendar.DAY_OF_YEAR);
					// Across the year end the day counts on from the previous year's length.
					if (cal.get(Calendar.YEAR) != point.year)
						dayBefore += point.daysInYear;
					// Adds one hollow column per skipped day, so a jump from day 40 to day 43 adds
					// two.
					while (dayAdded < (dayBefore - 1)) {
						SimpleBarGraphDataPoint hollow = new SimpleBarGraphDataPoint();
						Calendar tempCal = Calendar.getInstance();
						tempCal.setTimeInMillis(cal.getTimeInMillis());
						// Days past the previous year's end roll into the new year.
						tempCal.set(Calendar.YEAR, point.year);
						tempCal.set(Calendar.DAY_OF_YEAR, ++dayAdded);

						// Copy data from the "real" day. This doesnt actually
						// store
						// any time information so copy date values we need for
						// the UI only
						hollow.dayInWeek = tempCal.get(Calendar.DAY_OF_WEEK);
						hollow.dayInMonth = tempCal
								.get(Calendar.DAY_OF_MONTH);
						hollow.dayInYear = tempCal.get(Calendar.DAY_OF_YEAR);
						hollow.week = tempCal.get(Calendar.WEEK_OF_YEAR);
						hollow.month = tempCal.get(Calendar.MONTH);
						hollow.year = tempCal.get(Calendar.YEAR);
						hollow.duration = 0;
						hollow.measurementCount = 0;
						hollow.quality = 0;
						hollow.daysInYear = tempCal
								.getActualMaximum(Calendar.DAY_OF_YEAR);

						points.add(hollow);
						Log.e("BarGraph", "Added empty column!");
					}

					// Estimate quality for the day by dividing the sum by
					// measurement count
					point.quality = point.quality / point.measurementCount;
					if (point.quality > maxQua) {
						maxQua = point.quality;
					}
					if (point.quality < minQua) {
						minQua = point.quality;
					}
					if (point.duration > maxDur) {
						maxDur = point.duration;
					}
					if (point.duration < minDur) {
						minDur = point.duration;
					}
				}
				dayAdded = cal.get(Calendar.DAY_OF_YEAR);
				point = new SimpleBarGraphDataPoint();
			}

			// Single measurement for a day, add values
			point.duration += m.getSleepTime();
			point.quality += m.getQuality();
			point.bedTime[point.measurementCount] = m.getDateCreated();
			if (point.measurementCount == 0) {
				point.year = cal.get(Calendar.YEAR);
				point.month = cal.get(Calendar.MONTH);
				point.week = cal.get(Calendar.WEEK_OF_YEAR);
				point.dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
				point.dayInMonth = cal.get(Calendar.DAY_OF_MONTH);
				point.dayInYear = cal.get(Calendar.DAY_OF_YEAR);
				point.daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			point.measurementCount++;
		}
		// The last day is closed here, as the loop closes the others.
		if (point.measurementCount > 0) {
			point.quality = point.quality / point.measurementCount;
			maxQua = Math.max(maxQua, point.quality);
			minQua = Math.min(minQua, point.quality);
			maxDur = Math.max(maxDur, point.duration);
			minDur = Math.min(minDur, point.duration);
			points.add(point);
		}

		// Order is min duration, max duration, min quality, max quality, and the renderer scales
		// bars by index 1.
		int values[] = new int[4];
		values[0] = minDur;
		values[1] = maxDur;
		values[2] = minQua;
		values[3] = maxQua;

		return values;
	}

}
