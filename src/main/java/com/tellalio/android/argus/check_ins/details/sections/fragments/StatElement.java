/*
 * A parcelable description of one statistic: the name of the property to read, the unit key and
 * the caption already resolved to text. Instances pass between components through a Parcel.
 * CREATOR reads the three strings back in the same order writeToParcel writes them.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * One statistic of a check-in: the property it is read from, its unit (picks the formatter:
 * "speed", "pace", "duration"...) and its caption.
 */
public class StatElement implements Parcelable {

    public static final Creator<StatElement> CREATOR = new Creator<StatElement>() {
        @Override
        public StatElement createFromParcel(Parcel source) {
            // Reads the three strings in the order writeToParcel writes them: property name, unit,
            // caption. Reordering either side would swap the fields.
            return new StatElement(source.readString(), source.readString(), source.readString());
        }

        @Override
        public StatElement[] newArray(int size) {
            return new StatElement[size];
        }
    };

    private final String mPropertyName;
    private final String mUnit;
    private final String mDisplayText;

    public StatElement(String propertyName, String unit, String displayText) {
        mPropertyName = propertyName;
        mUnit = unit;
        mDisplayText = displayText;
    }

    public StatElement(String propertyName, String unit, int displayTextId) {
        // Resolves the string resource through the application context at construction, so the
        // parcel carries final text, not a resource id.
        this(propertyName, unit, ApplicationContextProvider.getApplicationContext().getString(displayTextId));
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public String getUnit() {
        return mUnit;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPropertyName);
        dest.writeString(mUnit);
        dest.writeString(mDisplayText);
    }
}
