package com.tellalio.android.argus.api.model;

import android.os.Parcelable;

import org.joda.time.DateTimeZone;

import java.util.List;
import java.util.Map;

/**
 * Read access to a check-in: one logged activity or measurement (JSON object of v2/checkins).
 */
public interface ICheckIn extends APIObject, Parcelable {

    String getId();

    String getType();

    String getSubtype();

    String getUserId();

    String getRemoteId();

    /** Time of the check-in in milliseconds since the epoch. */
    long getTimeStamp();

    /** UTC offset of the check-in's place, in hours (e.g. 5.5). */
    float getTimeZone();

    Long getStart();

    Long getEnd();

    /** Duration in seconds. */
    Double getDuration();

    /** Active duration in seconds. */
    Double getActiveDuration();

    /** Distance in metres. */
    Double getDistance();

    Double getCalories();

    Double getActiveCalories();

    Double getValue();

    Float getWeight();

    int getVersion();

    List<String> getTags();

    boolean containsProperty(String key);

    Object getProperty(String key);

    Double getPropertyAsDouble(String key);

    Integer getPropertyAsInteger(String key);

    String getPropertyAsString(String key);

    <T> List<T> getPropertyAsList(String key);

    Map<String, Object> getPropertyAsMap(String key);

    /** The core fields (id, type, times, values, social data). */
    Map<String, Object> getPrimaryValues();

    /** All other properties (profiles, paths, reports...). */
    Map<String, Object> getSecondaryValues();

    DateTimeZone countDateTimeZone();

    /** Days since 1 January 1970 in the check-in's own time zone. */
    long countTimestampInDays();
}
