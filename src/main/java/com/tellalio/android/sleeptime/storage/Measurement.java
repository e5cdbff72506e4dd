/*
 * Holds one recorded night: creation and start times, sleep and rise times, alarm and snooze data,
 * a note, a raw file path, a status bit set, and a list of timestamped values. The values are kept
 * both as JSON text (report) and as decoded DataPoints. getProcessedReport decodes the text once
 * and normalizes the values. calcPhases and getPhasesPercentage sort those values by the wake and
 * light thresholds and may fill in and save a quality score. toContentValues and toJsonObject
 * write the points back to JSON, and store and delete pass the object to TableMeasurement.
 */
package com.tellalio.android.sleeptime.storage;

import android.content.ContentValues;
import android.content.Context;

import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;
import com.tellalio.android.sleeptime.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Measurement {
	private static final String LOG_TAG = "Measurement";
	
	/**
	 * Both lengths are 1000 times a count of seconds: 300 gives 300000 here, and 1800 gives
	 * 1800000 below.
	 */
	public static final int MIN_STORE_LEN = 300 * 1000;
	public static final int MIN_DISPLAY_LEN = 1800 * 1000;
	
	public static final String ALARM_SOURCE_TIMER = "timer";
	public static final String ALARM_SOURCE_MOVE = "move";
	
	/**
	 * Wake is at or above 0.90, light is from 0.4 up to but not including 0.90, and deep is below
	 * 0.4. Points set through setProcessedDataPoints are scaled down so that none is above 1.
	 */
	public static final float PHASE_WAKE_TRESHOLD = 0.90f;
	public static final float PHASE_LIGHT_TRESHOLD = 0.4f;
	
	/**
	 * No status
	 */
	public static final int STATUS_EMPTY = 0;
	
	/**
	 * Battery problem.
	 */
	public static final int STATUS_ERROR_BATTERY = 1 << 0;
	
	/**
	 * Not enough move data recorded.
	 */
	public static final int STATUS_ERROR_TOO_SHORT = 1 << 8;
	
	/**
	 * Problem while using Accelerometer.
	 */
	public static final int STATUS_ERROR_ACCELEROMETER = 1 << 4;
	
	
	
	/**
	 * The status flags are distinct single bits (0, 4, 8, 20, 24, 28), so any combination fits in
	 * one int, and checkFlag can test each flag on its own.
	 */
	public static final int STATUS_ERROR = 1 << 24;
	
	/**
	 * Sleep report is not complete.
	 */
	public static final int STATUS_INCOMPLETE = 1 << 20; 
	
	/**
	 * Everything is ok.
	 */
	public static final int STATUS_OK = 1 << 28;
	
	
	private long dateCreated = 0;
	private long start = 0;
	private long sleepTime = 0;
	private long timezone = 0;
	private int snoozeCount = 0;
	private long alarmRing = 0;
	private long alarmSet = 0;
	private long riseTime = 0;
	/**
	 * A negative id makes toContentValues leave out _id, so the autoincrement column can supply
	 * one.
	 */
	private int id = -1;
	private String note = "";
	
	/**
	 * JSON array text of objects that each hold a timestamp and a value. While it is still empty,
	 * the parse in getProcessedReport fails and yields an empty list.
	 */
	private String report = "";
	/**
	 * Null until decoded or added to. Once it is non-null it is never rebuilt from report, so a
	 * later setReport does not change the points.
	 */
	private ArrayList<DataPoint> processedDataPoints;
	
	private int quality = 0;
	private int status = 0;
	
	private String rawPath;
	
	/**
	 * Filled only by calcPhases; each call resets them before counting.
	 */
	private int phaseDeepCount = 0;
	private int phaseLightCount = 0;
	private int phaseWakeCount = 0;
	

	
	public Measurement() {
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}

	public void setNote(String note) {
		Log.v(LOG_TAG, "setNote - %s", note);
		this.note = note;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setReport(String report) {
		Log.v(LOG_TAG, "setReport - %s", report);
		this.report = report;
	}
	
	public String getReport() {
		return report;
	}
	
	public ArrayList<DataPoint> getProcessedReport() {
		Log.v(LOG_TAG, "getProcessedReport()");
		// The decode runs only on the first call; later calls return the same list.
		if(processedDataPoints == null) {
			ArrayList<DataPoint> data = new ArrayList<DataPoint>(50);
			
			// If report is not array text, or an element is not an object, the catch keeps only
			// the points decoded before the failure, possibly none.
			try {
				JSONArray report = new JSONArray(this.report);
				for(int i = 0; i < report.length(); i++) {
					data.add(DataPoint.decode(report.getJSONObject(i)));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Passing the points through setProcessedDataPoints normalizes them too. For example,
			// decoded values 2 and 4 become 0.5 and 1.0.
			setProcessedDataPoints(data);
		}
		
		return processedDataPoints;
	}
	
	public void setQuality(int quality) {
		Log.v(LOG_TAG, "setQuality - %s", quality);
		this.quality = quality;
	}
	
	public int getQuality() {
		return this.quality;
	}
	
	public void setDateCreated(long dateCreated) {
		Log.v(LOG_TAG, "setDateCreated - %s", dateCreated);
		this.dateCreated = dateCreated;
	}
	
	public long getDateCreated() {
		return dateCreated;
	}
	
	public void setStart(long start) {
		Log.v(LOG_TAG, "setStart - %s", start);
		this.start = start;
	}
	
	public long getStart() {
		return this.start;
	}
	
	public void setSleepTime(long sleepTime) {
		Log.v(LOG_TAG, "setSleepTime - %s", sleepTime);
		this.sleepTime = sleepTime;
	}
	
	public long getSleepTime() {
		return sleepTime;
	}
	
	public void setTimezone(long timezone) {
		Log.v(LOG_TAG, "setTimezone - %s", timezone);
		this.timezone = timezone;
	}
	
	public long getTimezone() {
		return timezone;
	}

	public void setSnoozeCount(int snoozeCount) {
		Log.v(LOG_TAG, "setSnoozeCount - %s", snoozeCount);
		this.snoozeCount = snoozeCount;
	}

	public int getSnoozeCount() {
		return snoozeCount;
	}

	public void setAlarmRing(long alarmRing) {
		Log.v(LOG_TAG, "setAlarmRing - %s", alarmRing);
		this.alarmRing = alarmRing;
	}

	public long getAlarmRing() {
		return alarmRing;
	}

	public void setAlarmSet(long alarmSet) {
		Log.v(LOG_TAG, "setAlarmSet - %s", alarmSet);
		this.alarmSet = alarmSet;
	}
	
	public long getAlarmSet() {
		return alarmSet;
	}
	
	public void setRiseTime(long riseTime) {
		Log.v(LOG_TAG, "setRiseTime - %s", riseTime);
		this.riseTime = riseTime;
	}
	
	public long getRiseTime() {
		return riseTime;
	}
	
	public int getStatus() { return status; }
	
	public int setStatus(int status) { return this.status = status; }
	
	public int appendStatusFlag(int flag) {
		// Setting a flag that is already set changes nothing. A multi-bit mask that is only partly
		// set fails checkFlag, so the OR adds the missing bits.
		if(!checkFlag(flag)) status |= flag; //or operator to set flag
		return status;
	}
	
	public int removeStatusFlag(int flag) {
		// Clears the bits only when every bit of flag is set; a partly set multi-bit mask is left
		// unchanged.
		if(checkFlag(flag)) status &= ~(flag); //and - not operator to remove flag
		return status;
	}

	public boolean checkFlag(int flag) {
		// True only when all bits of flag are set, so a flag of 0 always gives true.
		return (status & flag) == flag;
	}
	
	public void setRawPath(String rawPath) {
		Log.v(LOG_TAG, "setRawPath - %s", rawPath);
		this.rawPath = rawPath;
	}
	
	public String getRawPath() {
		return rawPath;
	}
	
	public void setProcessedDataPoints(ArrayList<DataPoint> processedDataPoints) {
		Log.v(LOG_TAG, "setProcessedDataPoints()");
		// Keeps the caller's list itself and rescales its DataPoint objects in place. A null list
		// throws at the first size call below.
		this.processedDataPoints = processedDataPoints;
		
		// normalize values above 1 to the largest one
		double maxV = 1;
		// Starting maxV at 1 keeps a night on the 0..1 scale as it is, so a still night stays deep
		// when it is read back. Values 2, 5 and 10 become 0.2, 0.5 and 1.0.
		for(int i = 0; i < this.processedDataPoints.size(); i++) {
			if(this.processedDataPoints.get(i).getValue() > maxV) maxV = this.processedDataPoints.get(i).getValue();
		}
		
		for(int i = 0; i < this.processedDataPoints.size(); i++) {
			this.processedDataPoints.get(i).setValue(this.processedDataPoints.get(i).getValue() / maxV);
		}
	}
	
	public void addProcessedDataPoint(DataPoint processedDataPoint) {
		Log.v(LOG_TAG, "addProcessedDataPoint()");
		// Points added here are not normalized. Once the list exists, getProcessedReport will no
		// longer decode report.
		initProcessed();
		
		processedDataPoints.add(processedDataPoint);
	}
	
	public void addProcessedDataPoint(long timestamp, double value) {
		addProcessedDataPoint(new DataPoint(timestamp, value));
	}
	
	public int calcPhases() {
		phaseWakeCount = 0;
		phaseLightCount = 0;
		phaseDeepCount = 0;
		
		// Calling getProcessedReport first makes sure processedDataPoints is non-null before the
		// loop reads it directly.
		int setSize = getProcessedReport().size();
		for(int i = 0; i < setSize; i++) {
			DataPoint dp = processedDataPoints.get(i);
			// For example, 0.95 counts as wake, 0.4 as light and 0.39 as deep.
			if(dp.getValue() >= PHASE_WAKE_TRESHOLD) {
				phaseWakeCount++;
			} else if(dp.getValue() < PHASE_WAKE_TRESHOLD && dp.getValue() >= PHASE_LIGHT_TRESHOLD) {
				phaseLightCount++;
			} else {
				phaseDeepCount++;
			}
		}
		
		return setSize;
	}
	
	public String[] getPhasesPercentage(Context ctx) {
		String[] res = new String[4];
		
		// Slot 0 holds wake, 1 light, 2 deep and 3 quality. For example, with 10 points split
		// 2/5/3, the slots read 20%, 50%, 30% and, if quality was 0, 80%.
		int setSize = calcPhases();
		
		if(setSize > 0) {
			// Each share is rounded on its own, so the shares can miss 100 in total. Three points
			// split 1/1/1 give 33% each, or 99%.
			DecimalFormat df = new DecimalFormat("#.##");
			
			res[0] = df.format(Math.round(((float)phaseWakeCount / (float)setSize) * 100f)) + "%";
			res[1] = df.format(Math.round(((float)phaseLightCount / (float)setSize) * 100f)) + "%";
			res[2] = df.format(Math.round(((float)phaseDeepCount / (float)setSize) * 100f)) + "%";
			
			// A quality of 0 is treated as unset. It is filled in and saved through store, which
			// writes to the database. A night where every point is wake computes 0 again, so it is
			// recomputed and saved on each call.
			if(quality == 0) {
				quality = Math.round((((float)phaseLightCount / (float)setSize) + ((float)phaseDeepCount / (float)setSize)) * 100f);
				store(ctx);
			}
			
			res[3] = String.valueOf(quality) + "%";
			
		} else {
			// With no points, no quality is computed and nothing is stored.
			res[0] = "N/A"; res[1] = "N/A"; res[2] = "N/A"; res[3] = "N/A";
		}
		
		return res;
	}

	private void initProcessed() {
		if(processedDataPoints == null) processedDataPoints = new ArrayList<DataPoint>(1000);
	}

	public JSONArray processedToJsonArray() {
		JSONArray jarr = new JSONArray();
		
		// Decoding here lets a measurement that has only report text still write out its points,
		// normalized.
		if(processedDataPoints == null) processedDataPoints = getProcessedReport();
		
		if(processedDataPoints != null) {
			for(DataPoint dataPoint : processedDataPoints) {
				jarr.put(dataPoint.toJsonObject());
			}
		}
		
		return jarr;
	}
	
	public JSONObject toJsonObject() {
		JSONObject jobj = new JSONObject();
		
		try {
			// Only dateCreated and the points go into this object.
			jobj.put("dateCreated", dateCreated); 
			jobj.put("processed", processedToJsonArray());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return jobj;
	}
	
	public ContentValues toContentValues() {
		ContentValues vals = new ContentValues();
		
		if(id >= 0) vals.put("_id", id);
		vals.put("created", dateCreated);
		vals.put("start", start);
		vals.put("quality", quality);
		// The saved report holds the normalized values, and reading it back leaves them unchanged:
		// their maximum is at most 1, so maxV stays 1.
		vals.put("sleep_report", processedToJsonArray().toString());
		vals.put("sleep_time", sleepTime);
		vals.put("timezone", timezone);
		vals.put("rise_time", riseTime);
		vals.put("alarm_set", alarmSet);
		vals.put("alarm_ring", alarmRing);
		vals.put("snooze_count", snoozeCount);
		vals.put("status", status);
		
		// A null note or rawPath leaves that column out of the values. The timestamp, privacy and
		// user_id columns are never set here.
		if(note != null) vals.put("note", note);
		if(rawPath != null) vals.put("raw_path", rawPath);
		
		return vals;
	}
	
	public boolean store(Context ctx) {
		Log.d(LOG_TAG, "store: " + id);
		return TableMeasurement.save(this, ctx);
	}
	
	public boolean delete(Context ctx) {
		return TableMeasurement.delete(this, ctx);
	}
	
	/**
	 * One sample, written as JSON with the keys timestamp and value.
	 */
	public static class DataPoint {
		private long timestamp;
		private double value;
		
		public DataPoint() { this.timestamp = 0; this.value = 0; }		
		public DataPoint(long timestamp, double value) { this.timestamp = timestamp; this.value = value; }
		
		public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
		public long getTimestamp() { return timestamp; }
		
		public void setValue(double value) { this.value = value; }
		public double getValue() { return value; }
		
		public JSONObject toJsonObject() {
			JSONObject jobj = new JSONObject();
			
			try {
				jobj.put("timestamp", timestamp);
				jobj.put("value", value);
			} catch(Exception e) {
				e.printStackTrace();
				// If a put fails, the caller gets null instead of a partly filled object.
				jobj = null;
			}
			
			return jobj;
		}
		
		/**
		 * A missing or wrongly typed key leaves that field at 0. Timestamp is read first, so a bad
		 * value keeps the timestamp. This form never returns null.
		 */
		public static DataPoint decode(JSONObject json) {
			DataPoint dp = new DataPoint();
			
			try {
				dp.timestamp = json.getLong("timestamp");
				dp.value = json.getDouble("value");
			} catch(Exception e) {
				e.printStackTrace();
			}
		
			return dp;
		}
		
		/**
		 * Returns null when the text is not a JSON object.
		 */
		public static DataPoint decode(String json) {	
			DataPoint dp = null;
			
			try {
				dp = decode(new JSONObject(json));	
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return dp;
		}
	}
}
