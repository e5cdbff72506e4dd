/*
 * Carries the active schedules that Jackson reads into mData from the PROPERTY_DATA property; only
 * that annotated field maps, since getters and setters are hidden from detection. getData hands
 * back the stored list itself, which is null when the reply has no such property, so callers check
 * before taking an entry.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Reply listing the user's active workout-plan schedules (at most one is used).
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanActiveScheduleModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanActiveScheduleModel> CREATOR = JsonParcels.creator(WorkoutPlanActiveScheduleModel.class);

    @JsonProperty(PROPERTY_DATA)
    private List<ActiveScheduleData> mData;

    public List<ActiveScheduleData> getData() {
        return mData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
