/*
 * Reads the subscription status string into mStatus and exposes only whether it counts as active.
 * Parcels go through JsonParcels.write and the CREATOR built for this class.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * State of the workout-plan subscription asset; {"status":"active"} while subscribed.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanSubscription extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanSubscription> CREATOR = JsonParcels.creator(WorkoutPlanSubscription.class);

    @JsonProperty(PROPERTY_WP_SUBSCRIPTION_STATUS)
    private String mStatus;

    /**
     * Calling equalsIgnoreCase on the literal makes a null status give false and also accepts
     * "ACTIVE"; any other status, such as "expired", is false.
     */
    public boolean isActive() {
        return "active".equalsIgnoreCase(mStatus);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
