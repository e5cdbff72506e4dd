/*
 * Jackson model for the follow reply; it declares no fields of its own yet still parcels as JSON
 * text through JsonParcels and is rebuilt by its CREATOR.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Reply of a follow request.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class StartFollowResponse extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<StartFollowResponse> CREATOR = JsonParcels.creator(StartFollowResponse.class);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
