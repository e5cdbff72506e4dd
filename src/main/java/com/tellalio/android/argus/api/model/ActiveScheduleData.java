/*
 * A Jackson-mapped value object for the active schedule that is also Parcelable. Getter, is-getter
 * and setter detection is off, so only the fields marked @JsonProperty are mapped, and the public
 * getters add no JSON properties. writeToParcel and CREATOR both go through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The user's active workout-plan schedule: program, training days, goal, experience and start.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ActiveScheduleData extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ActiveScheduleData> CREATOR = JsonParcels.creator(ActiveScheduleData.class);

    @JsonProperty(PROPERTY_ID)
    private String mId;

    /**
     * A primitive int, so a missing program id reads as 0 rather than null.
     */
    @JsonProperty(PROPERTY_PROGRAM_ID)
    private int mProgramId;

    @JsonProperty(PROPERTY_PROGRAM_NAME)
    private String mProgramName;

    @JsonProperty(PROPERTY_PROGRAM_DESC)
    private String mProgramDesc;

    /**
     * The getter returns this same list, so callers share it with the object.
     */
    @JsonProperty(PROPERTY_SCHEDULE_DAYS)
    private List<Integer> mDays;

    @JsonProperty(PROPERTY_GOAL)
    private String mGoal;

    @JsonProperty(PROPERTY_EXPERIENCE)
    private String mExperience;

    /**
     * Kept as the raw string from JSON; no date parsing happens here.
     */
    @JsonProperty(PROPERTY_SCHEDULE_START_DATE)
    private String mStartDate;

    public String getId() {
        return mId;
    }

    public int getProgramId() {
        return mProgramId;
    }

    public String getProgramName() {
        return mProgramName;
    }

    public String getProgramDesc() {
        return mProgramDesc;
    }

    public List<Integer> getDays() {
        return mDays;
    }

    public String getGoal() {
        return mGoal;
    }

    public String getExperience() {
        return mExperience;
    }

    public String getStartDate() {
        return mStartDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel is written through JsonParcels, the same helper that builds CREATOR.
        JsonParcels.write(dest, this);
    }
}
