/*
 * Builds a nested JSON object from a Measurement. The top level holds ids and metadata. A charts
 * array holds one series of point timestamps and values, and a sleepreport object holds start,
 * end, duration, quality and snooze count. Each builder catches its own exceptions and returns
 * what it filled in, so a failure yields a partial object rather than an exception.
 */
package com.tellalio.android.sleeptime.storage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeasurementToJson {
public static JSONObject toJson(Measurement measurement){
    JSONObject object = new JSONObject();
    try {
      // The id is sent as a string, so an unsaved measurement gives "-1".
      object.put("remoteid", String.valueOf(measurement.getId()));
      object.put("privacy",4);
      object.put("type","sleepreport");
      // timestamp and created both come from getDateCreated.
      object.put("timestamp",measurement.getDateCreated());
      object.put("timezone",measurement.getTimezone());
      object.put("created",measurement.getDateCreated());
      object.put("client_id","com.tellalio.android.sleeptime");
      object.put("note",measurement.getNote());

      JSONArray charts = getCharts(measurement);
      JSONObject sleepreport = getSleepReport(measurement);

      object.put("charts",charts);
      object.put("sleepreport",sleepreport);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return object;
  }

  private static JSONArray getCharts(Measurement measurement){
    JSONArray arr = new JSONArray();
    JSONObject obj = new JSONObject();
    try {
      JSONArray valueX = new JSONArray();
      JSONArray valueY = new JSONArray();

      // These bounds are constants and are not computed from the points.
      obj.put("miny",0.0);
      obj.put("maxy",1.0);
      obj.put("minx",0.0);
      obj.put("maxx",1.0);


      // x and y are parallel arrays: index i in each comes from the same point.
      ArrayList<Measurement.DataPoint> dataPointArrayList = measurement.getProcessedReport();
      for (int i=0;i<dataPointArrayList.size();i++) {
        valueX.put(dataPointArrayList.get(i).getTimestamp());
        valueY.put(dataPointArrayList.get(i).getValue());
      }

      obj.put("x",valueX);
      obj.put("y",valueY);

      arr.put(obj);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return arr;
  }

  private static JSONObject getSleepReport(Measurement measurement){
    JSONObject report = new JSONObject();
    try {
      report.put("start", measurement.getStart());
      // end takes the rise time and duration takes the sleep time.
      report.put("end", measurement.getRiseTime());
      report.put("duration", measurement.getSleepTime());
      report.put("quality",measurement.getQuality());
      report.put("snoozeCount",measurement.getSnoozeCount());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return report;
  }

  public  static Measurement toMeasurement (String jsonObject){
    Measurement measurement = null;
    return measurement;
  }

}
