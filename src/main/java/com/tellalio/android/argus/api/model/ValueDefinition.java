/*
 * Describes one value to record, read from an API reply. Jackson fills the six annotated private
 * fields directly, because the class-level @JsonAutoDetect hides getters and setters from property
 * detection. The getters only read those fields back. Parcel writing is handed to
 * JsonParcels.write, and CREATOR, built by JsonParcels.creator for this class, is the reading
 * side.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * One value an activity records: the check-in property (tag) it goes to, its kind, unit and range.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ValueDefinition extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ValueDefinition> CREATOR = JsonParcels.creator(ValueDefinition.class);

    /**
     * Kind of a value: how it is entered and shown.
     */
    public enum ValueType {
        NUMBER, DATETIME, DURATION, WEIGHT;

        @JsonValue
        public String getStringValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    @JsonProperty(PROPERTY_TAG)
    private String mTag;
    @JsonProperty(PROPERTY_TYPE)
    private ValueType mValueType;
    @JsonProperty(PROPERTY_UNIT)
    private String mUnit;
    /**
     * The bounds and digit count are primitives, so each stays 0 when the reply omits it; a
     * definition with no range reads as minimum 0, maximum 0.
     */
    @JsonProperty(PROPERTY_MIN)
    private double mMinimumValue;
    @JsonProperty(PROPERTY_MAX)
    private double mMaximumValue;
    @JsonProperty(PROPERTY_DECIMAL)
    private int mFractionDigitsCount;

    /** The check-in property the value is stored under. */
    public String getTag() {
        return mTag;
    }

    public ValueType getValueType() {
        return mValueType;
    }

    public String getUnit() {
        return mUnit;
    }

    public double getMinimumValue() {
        return mMinimumValue;
    }

    public double getMaximumValue() {
        return mMaximumValue;
    }

    public int getFractionDigitsCount() {
        return mFractionDigitsCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
