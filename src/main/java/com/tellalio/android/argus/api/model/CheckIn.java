/*
 * Keeps a check-in as two insertion-ordered maps of JSON values: keys listed in PRIMARY_KEYS go to
 * the primary map and any other key to the secondary map. setProperty makes that choice for every
 * write, including the writes Jackson's any-setter makes. Reads go through getProperty and the
 * typed converters, which turn numbers or numeric text into Double, Integer or Long and return
 * null for anything else. Jackson sees no fields or accessors, only getAllValues and setProperty,
 * so the serialised form is the flat merge of both maps; writeToParcel hands the object to
 * JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.tellalio.android.argus.utils.DateUtils;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import org.joda.time.DateTimeZone;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A check-in as the flat JSON object of v2/checkins. The core keys are kept as primary values,
 * every other key as a secondary value (a free property).
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class CheckIn implements ICheckIn {

    public static final Creator<CheckIn> CREATOR = JsonParcels.creator(CheckIn.class);

    /**
     * getProperty looks only in the map this set selects, so a key is found only where setProperty
     * put it.
     */
    static final Set<String> PRIMARY_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            PROPERTY_ID, PROPERTY_TYPE, PROPERTY_SUBTYPE, PROPERTY_USERID, PROPERTY_REMOTE_ID,
            PROPERTY_TIMESTAMP, PROPERTY_TIMEZONE, PROPERTY_START, PROPERTY_END, PROPERTY_DURATION,
            PROPERTY_ACTIVE_DURATION, PROPERTY_DISTANCE, PROPERTY_CALORIES, PROPERTY_ACTIVE_CALORIES,
            PROPERTY_BASAL_CALORIES, PROPERTY_VALUE, PROPERTY_WEIGHT, PROPERTY_NOTE, PROPERTY_PRIVACY,
            PROPERTY_TAGS, PROPERTY_PLACE, PROPERTY_LOCATION, PROPERTY_VERSION, PROPERTY_SHORT_LINK,
            PROPERTY_LIVE, PROPERTY_DELETED, PROPERTY_MODIFIED, PROPERTY_CREATED)));

    /**
     * Keeps first-insertion order for the JSON output; removing a key and setting it again moves
     * it to the end.
     */
    private final Map<String, Object> mPrimaryValues = new LinkedHashMap<>();
    private final Map<String, Object> mSecondaryValues = new LinkedHashMap<>();

    /**
     * Package-private no-argument constructor for Jackson; it sets nothing, so type, timestamp and
     * time zone come only from the JSON.
     */
    CheckIn() {
    }

    public CheckIn(String type) {
        this(type, null);
    }

    public CheckIn(String type, String subtype) {
        // Reading the clock once keeps the timestamp and the offset taken for it consistent with
        // each other.
        long now = System.currentTimeMillis();
        setProperty(PROPERTY_TYPE, type);
        // A null subtype is not stored at all, because setProperty removes keys whose value is
        // null.
        setProperty(PROPERTY_SUBTYPE, subtype);
        setTimestamp(now);
        // The offset in milliseconds is turned into hours: UTC+05:30 gives 19800000 / 3600000 =
        // 5.5. Because the offset is taken at this instant, it reflects daylight saving.
        setTimeZone(TimeZone.getDefault().getOffset(now) / 3600000f);
    }

    public CheckIn(ActivityDefinition activityDefinition) {
        this(activityDefinition.getType(), activityDefinition.getSubtype());
    }

    /**
     * Every entry is routed again by PRIMARY_KEYS, whichever input map it came from, and null
     * values are dropped. Secondary values are applied last, so a key present in both inputs ends
     * up with the secondary value.
     */
    public CheckIn(Map<String, Object> primaryValues, Map<String, Object> secondaryValues) {
        if (primaryValues != null) {
            for (Map.Entry<String, Object> entry : primaryValues.entrySet()) {
                setProperty(entry.getKey(), entry.getValue());
            }
        }
        if (secondaryValues != null) {
            for (Map.Entry<String, Object> entry : secondaryValues.entrySet()) {
                setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public static MutableCheckIn toMutable(ICheckIn checkIn) {
        return new MutableCheckIn(checkIn.getPrimaryValues(), checkIn.getSecondaryValues());
    }

    @Override
    public boolean containsProperty(String key) {
        return mPrimaryValues.containsKey(key) || mSecondaryValues.containsKey(key);
    }

    @Override
    public Object getProperty(String key) {
        return PRIMARY_KEYS.contains(key) ? mPrimaryValues.get(key) : mSecondaryValues.get(key);
    }

    /** Stores a value; null removes the key. */
    @JsonAnySetter
    public void setProperty(String key, Object value) {
        // Through this method each key lives in exactly one map, so containsProperty and
        // getAllValues never see it twice.
        Map<String, Object> target = PRIMARY_KEYS.contains(key) ? mPrimaryValues : mSecondaryValues;
        if (value == null) {
            target.remove(key);
        } else {
            target.put(key, value);
        }
    }

    public void removeProperty(String key) {
        setProperty(key, null);
    }

    @JsonAnyGetter
    Map<String, Object> getAllValues() {
        // Primary values are placed first, so they lead the serialised object, followed by the
        // free properties.
        Map<String, Object> all = new LinkedHashMap<>(mPrimaryValues);
        all.putAll(mSecondaryValues);
        return all;
    }

    @Override
    public Double getPropertyAsDouble(String key) {
        Object value = getProperty(key);
        // Any numeric type counts: 3 as an Integer, 3L or 3.0f all give 3.0. Text such as "12.5"
        // is parsed to 12.5, while "abc", booleans, lists and maps give null.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }

    @Override
    public Integer getPropertyAsInteger(String key) {
        Double value = getPropertyAsDouble(key);
        // Truncates toward zero: 12.9 gives 12 and -1.5 gives -1.
        return value != null ? value.intValue() : null;
    }

    private Long getPropertyAsLong(String key) {
        Double value = getPropertyAsDouble(key);
        // Converts through Double, so whole numbers beyond 2^53 lose precision; millisecond
        // timestamps are far below that limit.
        return value != null ? value.longValue() : null;
    }

    @Override
    public String getPropertyAsString(String key) {
        Object value = getProperty(key);
        return value != null ? value.toString() : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getPropertyAsList(String key) {
        Object value = getProperty(key);
        // Only the List type is checked, not the element type, so a wrong T fails later at the
        // caller with a ClassCastException.
        return value instanceof List ? (List<T>) value : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getPropertyAsMap(String key) {
        Object value = getProperty(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * Returns the live map, not a copy; writing into it directly skips the key routing and null
     * removal that setProperty performs.
     */
    @Override
    public Map<String, Object> getPrimaryValues() {
        return mPrimaryValues;
    }

    @Override
    public Map<String, Object> getSecondaryValues() {
        return mSecondaryValues;
    }

    @Override
    public String getId() {
        return getPropertyAsString(PROPERTY_ID);
    }

    @Override
    public String getType() {
        return getPropertyAsString(PROPERTY_TYPE);
    }

    @Override
    public String getSubtype() {
        return getPropertyAsString(PROPERTY_SUBTYPE);
    }

    @Override
    public String getUserId() {
        return getPropertyAsString(PROPERTY_USERID);
    }

    public void setUserId(String userId) {
        setProperty(PROPERTY_USERID, userId);
    }

    @Override
    public String getRemoteId() {
        return getPropertyAsString(PROPERTY_REMOTE_ID);
    }

    @Override
    public long getTimeStamp() {
        Long timestamp = getPropertyAsLong(PROPERTY_TIMESTAMP);
        // A missing or non-numeric timestamp reads as 0, the epoch.
        return timestamp != null ? timestamp : 0L;
    }

    public void setTimestamp(long timestamp) {
        setProperty(PROPERTY_TIMESTAMP, timestamp);
    }

    @Override
    public float getTimeZone() {
        Double hours = getPropertyAsDouble(PROPERTY_TIMEZONE);
        // When no offset is stored, it falls back to the device zone's offset at the check-in's
        // own timestamp, in hours.
        return hours != null ? hours.floatValue() : TimeZone.getDefault().getOffset(getTimeStamp()) / 3600000f;
    }

    public void setTimeZone(float hours) {
        // Stored as a double so it reads back the same way as values parsed from JSON; 5.5f
        // becomes 5.5.
        setProperty(PROPERTY_TIMEZONE, (double) hours);
    }

    @Override
    public Long getStart() {
        return getPropertyAsLong(PROPERTY_START);
    }

    public void setStart(long start) {
        setProperty(PROPERTY_START, start);
    }

    @Override
    public Long getEnd() {
        return getPropertyAsLong(PROPERTY_END);
    }

    public void setEnd(long end) {
        setProperty(PROPERTY_END, end);
    }

    @Override
    public Double getDuration() {
        return getPropertyAsDouble(PROPERTY_DURATION);
    }

    @Override
    public Double getActiveDuration() {
        return getPropertyAsDouble(PROPERTY_ACTIVE_DURATION);
    }

    @Override
    public Double getDistance() {
        return getPropertyAsDouble(PROPERTY_DISTANCE);
    }

    @Override
    public Double getCalories() {
        return getPropertyAsDouble(PROPERTY_CALORIES);
    }

    public void setCalories(Float calories) {
        // A null value removes the calories key rather than storing null.
        setProperty(PROPERTY_CALORIES, calories != null ? calories.doubleValue() : null);
    }

    @Override
    public Double getActiveCalories() {
        return getPropertyAsDouble(PROPERTY_ACTIVE_CALORIES);
    }

    public void setBasalCalories(Float basalCalories) {
        setProperty(PROPERTY_BASAL_CALORIES, basalCalories != null ? basalCalories.doubleValue() : null);
    }

    @Override
    public Double getValue() {
        return getPropertyAsDouble(PROPERTY_VALUE);
    }

    public void setValue(int value) {
        setProperty(PROPERTY_VALUE, value);
    }

    @Override
    public Float getWeight() {
        Double weight = getPropertyAsDouble(PROPERTY_WEIGHT);
        return weight != null ? weight.floatValue() : null;
    }

    @Override
    public int getVersion() {
        Integer version = getPropertyAsInteger(PROPERTY_VERSION);
        return version != null ? version : 0;
    }

    public void setVersion(int version) {
        setProperty(PROPERTY_VERSION, version);
    }

    @Override
    public List<String> getTags() {
        return getPropertyAsList(PROPERTY_TAGS);
    }

    public void setTags(List<String> tags) {
        setProperty(PROPERTY_TAGS, tags);
    }

    public void setNote(String note) {
        setProperty(PROPERTY_NOTE, note);
    }

    public void setPrivacy(int privacy) {
        setProperty(PROPERTY_PRIVACY, privacy);
    }

    public void setLive(boolean live) {
        setProperty(PROPERTY_LIVE, live);
    }

    @Override
    public DateTimeZone countDateTimeZone() {
        return DateUtils.countDateTimeZoneFromOffset(getTimeZone());
    }

    @Override
    public long countTimestampInDays() {
        // The timestamp and the zone both come from this check-in, so the day count follows the
        // check-in's stored offset rather than the device's, unless no offset is stored.
        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(getTimeStamp(), countDateTimeZone());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getAllValues();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
