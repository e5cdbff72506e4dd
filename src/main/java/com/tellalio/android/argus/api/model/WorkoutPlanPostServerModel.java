/*
 * Reads only the schedule id from the reply into mScheduleId and exposes no getter for it, just a
 * validity check. Parcels go through JsonParcels.write and the CREATOR for this class.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply to storing the workout-plan schedule; valid when it names the stored schedule.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanPostServerModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanPostServerModel> CREATOR = JsonParcels.creator(WorkoutPlanPostServerModel.class);

    @JsonProperty(PROPERTY_SCHEDULE_ID)
    private String mScheduleId;

    /**
     * Hidden from Jackson as a property because is-getters are not detected; a null id and a
     * zero-length id both give false.
     */
    public boolean isValid() {
        return mScheduleId != null && !mScheduleId.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
