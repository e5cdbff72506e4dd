/*
 * Jackson model of a user entry with id and name that also serves as an AbstractUserPointer,
 * answering getPointerId and getPointerName from the same two fields. It parcels itself as JSON
 * text through JsonParcels.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.community.AbstractUserPointer;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user as listed by the community lists and searches: id and display name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class UserPointer extends AbstractUserPointer implements APIObject, Parcelable {

    public static final Creator<UserPointer> CREATOR = JsonParcels.creator(UserPointer.class);

    /**
     * Field detection is off for the class, so only these two annotated fields take part in JSON;
     * unknown keys are ignored instead of failing the mapping.
     */
    @JsonProperty(PROPERTY_ID)
    private String mId;
    @JsonProperty(PROPERTY_NAME)
    private String mName;

    public String getId() {
        return mId;
    }

    @Override
    public String getPointerId() {
        return mId;
    }

    @Override
    public String getPointerName() {
        return mName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
