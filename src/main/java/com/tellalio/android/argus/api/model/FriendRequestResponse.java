package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.community.AbstractUserPointer;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A friend request as listed for the user: the other user (id, display name).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class FriendRequestResponse extends AbstractUserPointer implements APIObject, Parcelable {

    public static final Creator<FriendRequestResponse> CREATOR = JsonParcels.creator(FriendRequestResponse.class);

    @JsonProperty(PROPERTY_ID)
    private String mId;
    @JsonProperty(PROPERTY_NAME)
    private String mName;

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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
