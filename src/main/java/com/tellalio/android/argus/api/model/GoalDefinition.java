/*
 * Holds an activity's goal texts and default value as read from JSON. Only the annotated fields
 * are mapped, there are no setters, and parcelling goes through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The goal an activity offers: its texts and default value.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class GoalDefinition extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<GoalDefinition> CREATOR = JsonParcels.creator(GoalDefinition.class);

    /**
     * Each text stays null when its key is missing from the JSON.
     */
    @JsonProperty(PROPERTY_TITLE)
    private String mTitle;
    @JsonProperty(PROPERTY_SHORT_DESCRIPTION)
    private String mShortDescription;
    @JsonProperty(PROPERTY_LONG_DESCRIPTION)
    private String mLongDescription;
    @JsonProperty(PROPERTY_CALL_TO_ACTION)
    private String mCallToAction;
    /**
     * A primitive, so a goal without a default value reads as 0 rather than null, and callers
     * cannot tell a missing default from a real 0.
     */
    @JsonProperty(PROPERTY_DEFAULT)
    private int mDefault;

    public String getTitle() {
        return mTitle;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public int getDefault() {
        return mDefault;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
